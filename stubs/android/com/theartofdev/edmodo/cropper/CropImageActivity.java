// Stand-in for the unserved image cropper library's screen, written for this project from its
// caller (ProfileActivity). It has no layout: it crops at once and finishes.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts the largest centred window of the asked aspect ratio (inside the padding) out of the
 * source image, scales it down to the requested size, and writes it as a JPEG in the app's cache.
 */
public class CropImageActivity extends Activity {
    /**
     * Sources are decoded at most this many pixels on a side, to stay within memory.
     */
    private static final int MAX_DECODE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent request = getIntent();
        new Thread(() -> {
            Intent result = new Intent();
            int resultCode;
            try {
                result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(crop(request)));
                resultCode = RESULT_OK;
            } catch (IOException | RuntimeException e) {
                result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
                resultCode = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;
            }
            int code = resultCode;
            runOnUiThread(() -> {
                setResult(code, result);
                finish();
            });
        }, "crop-image").start();
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIDE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + source);
            }
            return bitmap;
        }
    }

    private File crop(Intent request) throws IOException {
        Bitmap source = decode(request.getParcelableExtra(CropImage.EXTRA_SOURCE));
        // The padding ratio is clamped to 0..0.45 here, where the library instead rejects a ratio
        // below 0 or of 0.5 and above with an IllegalArgumentException.
        float padding = Math.max(0f, Math.min(0.45f, request.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f)));
        Rect window = new Rect(Math.round(source.getWidth() * padding), Math.round(source.getHeight() * padding),
                Math.round(source.getWidth() * (1 - padding)), Math.round(source.getHeight() * (1 - padding)));

        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        // An aspect part of zero or less only skips the fixed ratio here, where the library
        // rejects aspect values of 0 or less.
        if (request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false) && aspectX > 0 && aspectY > 0) {
            int width = window.width();
            int height = Math.round(width * (float) aspectY / aspectX);
            if (height > window.height()) {
                height = window.height();
                width = Math.round(height * (float) aspectX / aspectY);
            }
            int left = window.left + (window.width() - width) / 2;
            int top = window.top + (window.height() - height) / 2;
            window.set(left, top, left + Math.max(1, width), top + Math.max(1, height));
        }
        Bitmap cropped = Bitmap.createBitmap(source, window.left, window.top, window.width(), window.height());

        int requestedWidth = request.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = request.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if (requestedWidth > 0 && requestedHeight > 0
                && (cropped.getWidth() > requestedWidth || cropped.getHeight() > requestedHeight)) {
            float scale = Math.min(requestedWidth / (float) cropped.getWidth(), requestedHeight / (float) cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }

        File directory = new File(getCacheDir(), "cropped");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File target = new File(directory, "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
        }
        return target;
    }
}
