// Stand-in for the unserved image cropper library (com.theartofdev.edmodo:android-image-cropper),
// written for this project from its caller (ProfileActivity).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Crops an image without a crop screen: {@link CropImageActivity} cuts the centred window of the
 * asked aspect ratio at once and answers the calling activity with request code
 * {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}: RESULT_OK with the cropped file's Uri, or
 * {@link #CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} with the error.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_ASPECT_X = "crop_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_aspect_y";
    static final String EXTRA_FIX_ASPECT_RATIO = "crop_fix_aspect_ratio";
    static final String EXTRA_PADDING_RATIO = "crop_padding_ratio";
    static final String EXTRA_REQUESTED_WIDTH = "crop_requested_width";
    static final String EXTRA_REQUESTED_HEIGHT = "crop_requested_height";
    static final String EXTRA_QUALITY = "crop_quality";
    static final String EXTRA_RESULT_URI = "crop_result_uri";
    static final String EXTRA_RESULT_ERROR = "crop_result_error";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result the crop screen handed back, or null without result data.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectRatioX).putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        /**
         * With a fixed ratio the crop keeps the asked aspect ratio; otherwise the whole image
         * (less the padding) is kept, as no one drags a crop window here.
         */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        /**
         * The share of the image's width and height left out on each side of the crop window.
         */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float paddingRatio) {
            intent.putExtra(EXTRA_PADDING_RATIO, paddingRatio);
            return this;
        }

        /**
         * Zooming belongs to the crop screen, which this stand-in does not show.
         */
        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            return this;
        }

        /**
         * The crop screen's menu title; there is no crop screen here.
         */
        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        /**
         * The crop window's border; there is no crop window here.
         */
        public ActivityBuilder setBorderLineThickness(float borderLineThickness) {
            return this;
        }

        /**
         * The cropped image is scaled down to fit inside this size.
         */
        public ActivityBuilder setRequestedSize(int requestedWidth, int requestedHeight) {
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth).putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            return this;
        }

        /**
         * JPEG quality of the cropped file, 0 to 100.
         */
        public ActivityBuilder setOutputCompressQuality(int quality) {
            intent.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /**
         * The cropped image file.
         */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
