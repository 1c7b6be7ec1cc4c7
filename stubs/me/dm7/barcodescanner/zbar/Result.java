/*
 * Stand-in for the ZBar scanner's Result (me.dm7.barcodescanner.zbar.Result): the decoded text; its
 * barcode format is not read here, so it is not kept.
 */
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
    }
}
