/*
 * Stand-in for the ZBar barcode scanner view (me.dm7.barcodescanner.zbar.ZBarScannerView), which
 * shows the camera preview and decodes it with native ZBar. The camera is a device this host does
 * not have: the stand-in is a plain black view that delivers no result, so it keeps no handler
 * and no settings.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    /**
     * No camera here: nothing to start.
     */
    public void startCamera() {
    }

    public void stopCamera() {
    }

    /**
     * No flash here: nothing to toggle.
     */
    public void toggleFlash() {
    }
}
