/*
 * ZXing scanner view that draws the square custom viewfinder and offers only QR codes to the
 * decoder.
 */
package com.peldavik.qismo.chat.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SquareScannerBarcode extends ZXingScannerView {

    public SquareScannerBarcode(Context context) {
        super(context);
    }

    public SquareScannerBarcode(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        // The base class calls this to build its overlay, and returning the custom finder gives it
        // the square frame.
        return new CustomViewFinderView(context);
    }
    @Override
    public Collection<BarcodeFormat> getFormats()
    {
        // Builds a fresh list on each call that holds only QR_CODE, so no other barcode format is
        // decoded.
        List<BarcodeFormat> formats = new ArrayList<>();

        formats.add(BarcodeFormat.QR_CODE);

        return formats;
    }
}
