/*
 * Byte buffer of a body: transferTo moves its bytes to the end of another buffer, readString
 * decodes all of them and finish releases them.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Response {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public Response() {
    }

    public Response(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public void transferTo(Response target) {
        byte[] data = bytes.toByteArray();
        target.bytes.write(data, 0, data.length);
        bytes.reset();
    }

    /**
     * A null charset means the default one.
     */
    public String readString(Charset charset) {
        return new String(bytes.toByteArray(), charset == null ? Charset.defaultCharset() : charset);
    }

    public void finish() {
        bytes.reset();
    }
}
