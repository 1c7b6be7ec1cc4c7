/*
 * Stand-in for ZBar's Image (net.sourceforge.zbar.Image), whose real conversions and scanning are
 * native. It holds the pixels of a picture: "RGB4" images take one ARGB int per pixel, and
 * convert("Y800") turns them into one grey byte per pixel for ImageScanner.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    int[] pixels;
    byte[] grey;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(int[] data) {
        pixels = data;
    }

    /**
     * Only "Y800" (8-bit grey) is supported here.
     */
    public Image convert(String format) {
        if (!"Y800".equals(format)) throw new UnsupportedOperationException(format);
        Image image = new Image(width, height, format);
        image.grey = new byte[width * height];
        for (int i = 0; i < image.grey.length; i++) {
            int p = pixels[i];
            image.grey[i] = (byte) ((((p >> 16) & 0xff) + 2 * ((p >> 8) & 0xff) + (p & 0xff)) / 4);
        }
        return image;
    }
}
