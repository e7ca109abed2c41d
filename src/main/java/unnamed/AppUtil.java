package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import com.melnetro.humqadam.SyncService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for connectivity, location prompts, permissions, image files, hashing and a
 * collapse animation. Most of them swallow failures and return a neutral value instead of
 * throwing.
 */
public class AppUtil {

    /**
     * Returns false when there is no active network, and also when the service lookup throws, so
     * any failure counts as offline.
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable() && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static void syncData(Context context, Activity activity) {
        // Starts SyncService on every call; a repeat call while it runs delivers another start
        // command to the same service.
        context.startService(new Intent(context, SyncService.class));
    }

    /**
     * True only when the GPS provider is off. If the lookup throws, no prompt is asked for.
     */
    public static boolean shouldPrompt(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    public static void showPrompt(Context context, final Activity activity) {
        // Skipped for a finishing activity, because showing a dialog over an activity that is
        // going away can throw.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Location Disabled")
                .setMessage("Please enable GPS location to record where this entry is made.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Request code 1000: App.onRequestPermissionsResult acts only on its own code 999999
    public static void checkPermissions(Context context, Activity activity) {
        // Runtime permissions exist from API 23. Below that they are granted at install, so
        // nothing is asked.
        if (Build.VERSION.SDK_INT < 23) return;
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA };
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Only missing permissions are requested. With all four granted, no dialog appears.
        if (!missing.isEmpty()) activity.requestPermissions(missing.toArray(new String[0]), 1000);
    }

    // Turns the picture upright as its EXIF orientation says and rewrites it
    public static void preparePicture(File file) {
        // Catching Throwable also covers OutOfMemoryError from decoding a large picture. The file
        // is then left unrotated.
        try {
            if (!file.exists()) return;
            int degrees = rotation(file);
            // Normal, unknown or mirrored orientations give 0, and the file is not rewritten.
            if (degrees == 0) return;
            // An unreadable file decodes to null, and rotate passes null through, so nothing is
            // written.
            Bitmap bitmap = rotate(BitmapFactory.decodeFile(file.getAbsolutePath()), degrees);
            // The tag is reset only after the rotated pixels are written, so a later rotation()
            // returns 0 and the picture isn't turned twice.
            if (bitmap != null && write(bitmap, file)) {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            }
        } catch (Throwable e) {
        }
    }

    public static void compressImage(File file) {
        try {
            if (!file.exists()) return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads the size only, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Pictures whose longest side is already at most 1000 px are left untouched. An
            // unreadable file has no size and also returns here.
            if (Math.max(options.outWidth, options.outHeight) <= 1000) return;
            // Example: 4000×3000 is rewritten in place as 1000×750, keeping PNG or JPEG by
            // extension.
            Bitmap bitmap = scaled(file, 1000);
            if (bitmap != null) write(bitmap, file);
        } catch (Throwable e) {
        }
    }

    /**
     * True only when dst was written and is non-empty. src is only read, and its EXIF rotation is
     * baked into dst's pixels.
     */
    public static boolean resizeImage(File src, File dst, int maxSize) {
        try {
            // Unreadable EXIF throws and gives false. An undecodable src gives a null bitmap,
            // which rotate passes along.
            Bitmap bitmap = rotate(scaled(src, maxSize), rotation(src));
            if (bitmap == null) return false;
            // The mkdirs result is ignored; if the folder can't be made, the write throws and
            // false is returned.
            if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
            return write(bitmap, dst) && dst.length() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Overwrites dst. Any I/O error is swallowed, leaving dst as far as the copy got.
     */
    public static void copyFile(File src, File dst) {
        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (Exception e) {
        }
    }

    /**
     * Examples: "a/b.c/file" gives "" (the dot is before the last slash), "x.tar.gz" gives "gz",
     * "name." gives "". Case is kept.
     */
    public static String getExtension(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
    }

    /**
     * Any read failure returns "", so an unreadable file looks like an empty one. The whole file
     * is held in memory, plus about 4/3 of that as text.
     */
    public static String encodeBase64(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            // NO_WRAP keeps the result on one line with no newlines.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ..) reads the digest as positive, and %032x zero-pads, so the result
            // is always 32 lowercase hex chars.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the text itself, or "null" for a null text.
            return String.valueOf(text);
        }
    }

    /**
     * Shrinks the view from its measured height to 0 over 300 ms, then sets it GONE. Its layout
     * params keep the last small height, so showing it again needs the height restored.
     */
    public static void collapse(final View view) {
        final int height = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float time, Transformation t) {
                // On the final frame the view is hidden instead of being set to height 0.
                if (time == 1) {
                    view.setVisibility(View.GONE);
                } else if (view.getLayoutParams() != null) {
                    // Example: height 200 at time 0.25 gives 200 - 50 = 150.
                    view.getLayoutParams().height = height - (int) (height * time);
                    view.requestLayout();
                }
            }

            // Tells the framework this animation changes layout, not just drawing.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    /**
     * Only the three pure rotations map to degrees; flips and transposes give 0.
     */
    private static int rotation(File file) throws Exception {
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Null or 0° returns the same instance unchanged.
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels. The result is a new bitmap with width and height
        // swapped for 90° and 270°.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // Decodes the image with its longest side at most maxSize
    private static Bitmap scaled(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longest = Math.max(options.outWidth, options.outHeight);
        // An unreadable file has no size, so null is returned.
        if (longest <= 0) return null;
        options.inJustDecodeBounds = false;
        // Doubles the sample size while the decoded longest side stays at least maxSize. Example:
        // 4000 and 1000 gives 2, then 4 (4000/4 = 1000), and stops before 8, so the decode is
        // 1000.
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return null;
        // Exact scale after sampling. Example: 1500 with maxSize 1000 gives 0.667, so 1500×900
        // becomes 1000×600.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Smaller pictures are never enlarged.
        if (scale >= 1) return bitmap;
        // Math.max(1, ..) keeps very thin images from rounding a side to 0, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // Writes PNG for a .png file, JPEG otherwise
    private static boolean write(Bitmap bitmap, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        // Quality 85 applies to JPEG only; PNG ignores it. The extension match ignores case.
        boolean done = bitmap.compress(getExtension(file.getName()).equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
        out.close();
        return done;
    }
}
