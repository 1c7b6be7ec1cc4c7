/*
 * A single instance, created when the class loads, holding one public WebView ValueCallback field
 * that any code can set or read.
 */
package app.client;

import android.webkit.ValueCallback;

public class ValueCallbackHolder {

    public ValueCallback callback;

    private static final ValueCallbackHolder instance = new ValueCallbackHolder();


    public static ValueCallbackHolder getInstance() {

        return instance;
    }


    private ValueCallbackHolder() { }
}
