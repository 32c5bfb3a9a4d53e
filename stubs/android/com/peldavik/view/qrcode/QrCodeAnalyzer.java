// Stand-in for the maker's QR code analyzer, written for this project from its caller
// (LoginBarcodeNewActivity); it decodes with ZXing.
package com.peldavik.view.qrcode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes QR codes in camera frames and reports them to its {@link Action} on the main thread.
 */
public class QrCodeAnalyzer {

    public interface Action {
        void onResult(String result);

        void onFail(Exception error);
    }

    private final Action action;
    private final QRCodeReader reader = new QRCodeReader();
    private final QRCodeMultiReader multiReader = new QRCodeMultiReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    QrCodeAnalyzer(Action action) {
        this.action = action;
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * Looks for a QR code in the frame. A decoded code goes to onResult; a code that is seen but
     * cannot be read goes to onFail; a frame without a code is passed over.
     *
     * @return true when a code was decoded
     */
    boolean analyze(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = decode(bitmap);
            deliver(() -> action.onResult(result.getText()));
            return true;
        } catch (NotFoundException e) {
            return false;
        } catch (ReaderException e) {
            deliver(() -> action.onFail(e));
            return false;
        } finally {
            reader.reset();
        }
    }

    /**
     * A square in the data can pass for a finder pattern and win over a real one; the multi
     * reader then tries each set of three. A code that neither reads keeps the first answer.
     */
    private Result decode(BinaryBitmap bitmap) throws ReaderException {
        try {
            return reader.decode(bitmap, hints);
        } catch (ReaderException e) {
            try {
                return multiReader.decodeMultiple(bitmap, hints)[0];
            } catch (NotFoundException notFound) {
                throw e;
            }
        }
    }

    private void deliver(Runnable callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            mainHandler.post(callback);
        }
    }
}
