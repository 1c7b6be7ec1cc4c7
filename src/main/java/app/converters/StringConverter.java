/*
 * Decodes a request's whole body into a String. It reuses BufferConverter to collect the Response,
 * then chains a decode step onto that promise.
 */
package app.converters;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

import app.net.Request;
import app.net.Response;

import app.futures.Promise;

public class StringConverter implements Converter{

    /**
     * A fixed charset that overrides the request's charset; null means the request's charset is
     * used.
     */
    Charset charset = null;

    /**
     * A non-null field wins. Otherwise the request's charset name is resolved with
     * Charset.forName, which throws on an unknown name inside the promise chain. When both are
     * null, readString receives null.
     */
    private String decode(String charsetName, Response response){

        // Setup an explicit charset to use.
        Charset charset = this.charset==null&&charsetName!=null ? Charset.forName(charsetName) : this.charset;

        return response.readString(charset);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Promise convert(final Request request) {

        // Check response's content encoding.
        String charsetName = request.getCharset();

        // We're going to use 'Buffer' converter to receive and decode 'Response' later.
        return new BufferConverter().convert(request).then( (o)-> decode(charsetName, (Response)o) );
    }

    @Override
    public Type getType() {
        return String.class;
    }

}
