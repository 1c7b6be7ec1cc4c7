/*
 * Turns a Request into a Promise that completes with one Response holding all the received data.
 * The data callback moves each chunk into a shared Response. The end callback then completes or
 * fails the Deferred, whose cleanup closes the request.
 */
package app.converters;

import java.lang.reflect.Type;

import app.callback.ActionCallback;
import app.callback.ErrorCallback;

import app.net.Request;
import app.net.Response;

import app.futures.Deferred;
import app.futures.Promise;

public class BufferConverter implements Converter{
    @Override
    public String getName() {
        return null;
    }

    @Override
    public Promise convert(final Request request) {

        // Shared accumulator that every chunk is transferred into; it becomes the promise's
        // result.
        final Response response = new Response();

        final Deferred deferred = new Deferred(){
            @Override
            protected void cleanup() {
                request.close();
            }
        };

        // Collect every incoming chunk into the response buffer.
        request.setDataCallback(new ActionCallback() {
            @Override
            public void handle(Request r, Response part) {

                part.transferTo(response);

            }
        });
        request.setEndCallback(new ErrorCallback() {
            @Override
            public void onError(Exception ex) {

                // A non-null exception means the request ended with an error, so the buffered data
                // is dropped and the promise fails.
                if(ex!=null){ deferred.fail(ex); return; }

                // If completing throws, that exception is reported through the same Deferred
                // instead of leaving the callback.
                try{ deferred.complete(response); }
                catch(Exception ez) { deferred.fail(ez); }
            }
        });

        return deferred;
    }

    @Override
    public Type getType() {
        return Response.class;
    }
}
