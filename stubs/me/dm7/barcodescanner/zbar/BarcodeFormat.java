/*
 * Stand-in for the ZBar scanner's BarcodeFormat (me.dm7.barcodescanner.zbar.BarcodeFormat), keyed
 * by ZBar's symbol type id. Only QR codes are decoded here (net.sourceforge.zbar stand-in), so
 * QRCODE is the one format besides NONE.
 */
package me.dm7.barcodescanner.zbar;

import net.sourceforge.zbar.Symbol;

public class BarcodeFormat {
    public static final BarcodeFormat NONE = new BarcodeFormat(0);
    public static final BarcodeFormat QRCODE = new BarcodeFormat(Symbol.QRCODE);

    private final int id;

    private BarcodeFormat(int id) {
        this.id = id;
    }

    /**
     * NONE for an id with no format.
     */
    public static BarcodeFormat getFormatById(int id) {
        return id == QRCODE.id ? QRCODE : NONE;
    }
}
