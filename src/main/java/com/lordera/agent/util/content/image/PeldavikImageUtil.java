package com.lordera.agent.util.content.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.lordera.agent.common.Action;
import com.peldavik.sdk.chat.core.PeldavikCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Files for camera captures, shrinking of images before upload, and the media scan of saved
 * images.
 */
public class PeldavikImageUtil {

    /**
     * Longest side, in pixels, of an image after compression.
     */
    private static final int MAX_SIDE = 1280;
    private static final long MAX_UNTOUCHED_BYTES = 1024 * 1024;
    private static final int JPEG_QUALITY = 80;

    private PeldavikImageUtil() {
    }

    /**
     * An empty file for a camera photo in the app's external Pictures folder, which the app's file
     * provider shares.
     */
    public static File createImageFile() throws IOException {
        return File.createTempFile("JPEG_" + timestamp() + "_", ".jpg", directory(Environment.DIRECTORY_PICTURES));
    }

    public static File createVideoFile() throws IOException {
        return File.createTempFile("VID_" + timestamp() + "_", ".mp4", directory(Environment.DIRECTORY_MOVIES));
    }

    /**
     * Lets the media store pick up a saved image, so it shows in the gallery.
     */
    public static void addImageToGallery(File file) {
        if (file == null) return;
        MediaScannerConnection.scanFile(PeldavikCore.getApps(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Shrinks the image off the main thread to at most 1280 px on its longest side, upright per its
     * EXIF orientation, and hands the result to the callback on the main thread. A small upright
     * image, a GIF, or a file that is not a decodable image is handed over unchanged.
     */
    public static Subscription compressImage(File file, Action<File> onCompressed) {
        return Observable.fromCallable(() -> compress(file))
                .doOnError(Throwable::printStackTrace)
                .onErrorReturn(error -> file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onCompressed::call, Throwable::printStackTrace);
    }

    private static File compress(File file) throws IOException {
        String name = file.getName();
        String lowerName = name.toLowerCase(Locale.US);
        if (lowerName.endsWith(".gif")) return file;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return file;

        int rotation = rotationOf(file);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (rotation == 0 && longest <= MAX_SIDE && file.length() <= MAX_UNTOUCHED_BYTES) return file;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return file;

        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap output = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        boolean isPng = lowerName.endsWith(".png");
        String outputName = isPng || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")
                ? name : name.replaceFirst("\\.[^.]*$", "") + ".jpg";
        File directory = new File(PeldavikCore.getApps().getCacheDir(), "compressed");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
        File target = new File(directory, outputName);
        try (OutputStream stream = new FileOutputStream(target)) {
            output.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        }
        if (output != bitmap) output.recycle();
        bitmap.recycle();
        return target;
    }

    private static int rotationOf(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static File directory(String type) throws IOException {
        Context context = PeldavikCore.getApps();
        File directory = context.getExternalFilesDir(type);
        if (directory == null) directory = new File(context.getFilesDir(), type);
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
        return directory;
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
