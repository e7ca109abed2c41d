// Stand-in for Glide's request manager and request builder: decodes a local image file into an ImageView.
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageLoader {
    private ImageLoader() { }

    public static ImageLoader with(Activity activity) {
        return new ImageLoader();
    }

    public Request load(String path) {
        return new Request(path);
    }

    public static class Request {
        private final String path;
        private CacheKey key;
        private float thumbnail = 1f;
        private int placeholder;
        private ImageTransitions transition;

        Request(String path) {
            this.path = path;
        }

        public Request signature(CacheKey key) {
            this.key = key;
            return this;
        }

        public Request thumbnail(float sizeMultiplier) {
            thumbnail = sizeMultiplier;
            return this;
        }

        public Request placeholder(int resourceId) {
            placeholder = resourceId;
            return this;
        }

        public Request transition(ImageTransitions transition) {
            this.transition = transition;
            return this;
        }

        /**
         * Decodes on the calling thread with no cache and ignores signature and transition; Glide
         * loads asynchronously.
         */
        public void into(ImageView view) {
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            if (path == null) {
                return;
            }
            File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
            if (!file.isFile()) {
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = thumbnail > 0f && thumbnail < 1f ? Math.round(1f / thumbnail) : 1;
            Bitmap bitmap = null;
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            } catch (IOException e) { }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
