/*
 * Source of a body that arrives in parts: each part is handed to the data callback, and the end
 * callback is called once, with null on success or the exception that ended it.
 */
package app.net;

import app.callback.ActionCallback;
import app.callback.ErrorCallback;

public interface Request {
    void setDataCallback(ActionCallback callback);
    void setEndCallback(ErrorCallback callback);

    /**
     * Name of the body's charset, or null when it is not known.
     */
    String getCharset();

    void close();
}
