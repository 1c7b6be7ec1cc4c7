/*
 * Checks that the buffer and string converters join a request body pushed in several parts into
 * one result, and that a failure at the end fails the promise. PartsRequest keeps the data and end
 * callbacks each converter registers in convert, so the test can push parts through send and then
 * signal the end by calling the end callback's onError, where null means a normal end. Each
 * conversion must be started before any part is sent, because send calls the data callback that
 * convert set. The close counter shows how many times the converter closed the request.
 */
package app.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import app.callback.ActionCallback;
import app.callback.ErrorCallback;
import app.futures.Promise;
import app.net.Request;
import app.net.Response;

import org.junit.Test;

public class ConvertersJobTest {
    /** A body source as a caller hands one in: it pushes parts and then the end. */
    static class PartsRequest implements Request {
        final String charset;
        ActionCallback data;
        ErrorCallback end;
        /**
         * Counts close calls; the tests expect exactly 1 after a normal end and after an error
         * end.
         */
        int closed;

        PartsRequest(String charset) {
            this.charset = charset;
        }

        @Override public void setDataCallback(ActionCallback callback) { data = callback; }
        @Override public void setEndCallback(ErrorCallback callback) { end = callback; }
        @Override public String getCharset() { return charset; }
        @Override public void close() { closed++; }

        /**
         * Cuts are end offsets in ascending order: for a 56-byte body and cuts 3, 20 the parts are
         * [0,3), [3,20) and [20,56), so the last part always runs to the body's end and no cuts
         * sends the body in one part.
         */
        void send(byte[] body, int... cuts) {
            int from = 0;
            for (int cut : cuts) {
                data.handle(this, new Response(Arrays.copyOfRange(body, from, cut)));
                from = cut;
            }
            data.handle(this, new Response(Arrays.copyOfRange(body, from, body.length)));
        }
    }

    @Test
    public void partsBecomeOneBufferAndOneStringInTheRequestsCharset() throws Exception {
        String text = "Enfermería: cuidados básicos";
        byte[] body = text.getBytes(StandardCharsets.UTF_16LE);

        // A null charset is enough for the buffer converter, since the test decodes the joined
        // bytes itself.
        PartsRequest forBuffer = new PartsRequest(null);
        Promise buffer = new BufferConverter().convert(forBuffer);
        // Cut 3 is odd, so one UTF-16LE code unit is split across the first two parts, and the
        // text only comes back whole if the parts are joined before decoding.
        forBuffer.send(body, 3, 20);
        // A null error signals that the body ended normally.
        forBuffer.end.onError(null);
        assertEquals(text, ((Response) buffer.get()).readString(StandardCharsets.UTF_16LE));
        assertEquals(1, forBuffer.closed);

        PartsRequest forString = new PartsRequest("UTF-16LE");
        Promise string = new StringConverter().convert(forString);
        forString.send(body, 3, 20);
        forString.end.onError(null);
        assertEquals(text, string.get());
        assertEquals(1, forString.closed);
    }

    @Test
    public void anErrorOrAnUnknownCharsetFailsThePromise() throws Exception {
        Exception broken = new java.io.IOException("conexión cortada");
        PartsRequest request = new PartsRequest("UTF-8");
        Promise string = new StringConverter().convert(request);
        request.send("medio".getBytes(StandardCharsets.UTF_8));
        request.end.onError(broken);
        // The promise rethrows the very exception given to the end callback, not a wrapper of it.
        assertSame(broken, assertThrows(Exception.class, string::get));
        assertEquals(1, request.closed);

        // An unknown charset does not stop convert or send; it surfaces from get as
        // UnsupportedCharsetException whose message names the charset.
        PartsRequest unknown = new PartsRequest("no-such-charset");
        Promise failed = new StringConverter().convert(unknown);
        unknown.send("x".getBytes(StandardCharsets.UTF_8));
        unknown.end.onError(null);
        assertTrue(assertThrows(UnsupportedCharsetException.class, failed::get).getMessage().contains("no-such-charset"));
    }
}
