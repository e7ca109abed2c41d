// Stand-in for androidx NotificationCompat (obfuscated as j7): builder e and big-text style c over android.app.Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class j7 {
    public static class e {
        private final Notification.Builder builder;

        public e(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public e C(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public e u(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public e h(String category) {
            builder.setCategory(category);
            return this;
        }

        public e i(String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(channelId);
            }
            return this;
        }

        public e f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e w(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public e q(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public e m(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e A(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public e l(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e z(CharSequence subText) {
            builder.setSubText(subText);
            return this;
        }

        public e n(int color) {
            builder.setColor(color);
            return this;
        }

        public e g(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public e y(c style) {
            builder.setStyle(style.style);
            return this;
        }

        public e k(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }

    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c g(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
