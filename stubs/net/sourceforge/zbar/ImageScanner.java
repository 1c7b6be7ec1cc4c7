/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar.ImageScanner), whose real decoder is
 * native. It hands a "Y800" grey image on to ZXing's QR code reader, so a picture holding a QR
 * code decodes to its text; other barcode kinds are not decoded here.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public class ImageScanner {
    private final SymbolSet results = new SymbolSet();

    /**
     * Returns the number of symbols found, 0 for none.
     */
    public int scanImage(Image image) {
        results.clear();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.grey, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            results.add(new Symbol(text, Symbol.QRCODE));
        } catch (ReaderException e) {
            // no QR code in the picture
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
