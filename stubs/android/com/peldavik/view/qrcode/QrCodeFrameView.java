// Stand-in for the maker's QR scanner view, written for this project from its caller
// (LoginBarcodeNewActivity). The camera is a device: this view only draws the scan frame where
// the preview would be, and frames reach it through onFrame.
package com.peldavik.view.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a square scan frame and, while the "camera" runs (startCamera until shutdown or a
 * decoded code), hands each frame it is given to a {@link QrCodeAnalyzer}.
 */
public class QrCodeFrameView extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private QrCodeAnalyzer analyzer;
    private volatile boolean running;

    public QrCodeFrameView(Context context) {
        this(context, null);
    }

    public QrCodeFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4f);
    }

    public void setAction(QrCodeAnalyzer.Action action) {
        analyzer = new QrCodeAnalyzer(action);
    }

    public void setStokeSize(float strokeSize) {
        framePaint.setStrokeWidth(strokeSize);
        invalidate();
    }

    public void setStrokeColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    /**
     * Starts taking frames.
     */
    public void startCamera() {
        running = true;
    }

    /**
     * Stops taking frames.
     */
    public void shutdown() {
        running = false;
    }

    /**
     * The entry point for a camera frame: while the camera runs, the frame is decoded on the
     * calling thread and the result reaches the action on the main thread. After a decoded code
     * the view takes no frames until startCamera is called again.
     */
    public void onFrame(Bitmap frame) {
        QrCodeAnalyzer current = analyzer;
        if (running && current != null && current.analyze(frame)) {
            running = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = framePaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) * 0.7f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left + stroke / 2f, top + stroke / 2f, left + side - stroke / 2f, top + side - stroke / 2f, framePaint);
    }
}
