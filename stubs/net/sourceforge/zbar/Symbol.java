/*
 * Stand-in for ZBar's Symbol (net.sourceforge.zbar.Symbol): one decoded symbol, its text and its
 * ZBar type id.
 */
package net.sourceforge.zbar;

public class Symbol {
    /** ZBar's type id of a QR code. */
    public static final int QRCODE = 64;

    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
