/*
 * Stand-in for the ZBar barcode scanner view (me.dm7.barcodescanner.zbar.ZBarScannerView), which
 * shows the camera preview and decodes it with native ZBar. The camera is a device this host does
 * not have: the stand-in is a plain black view that keeps its handler and settings and delivers no
 * result by itself.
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

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private boolean autoFocus;

    public ZBarScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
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
