/*
 * Receives an exception together with the form result it concerns.
 */
package app.callback;

import app.form.FormResult;

public interface ResultErrorCallback {
    void onError(Exception error, FormResult result);
}
