package util;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.CyvibexApi;
import app.contact.ContentFragment;

/**
 * Decides whether a link tapped in a WebView is handled inside the app.
 */
public class UrlHandler {

    /**
     * An app URL of the catalogue is handled here: a content id of the session's app opens that
     * content, any other id opens that app. Returns false for every other link.
     */
    public static boolean handleUrl(String url, ContentFragment session) {
        if (!CyvibexApi.getInstance().isAppUrl(url)) {
            return false;
        }

        String id = CyvibexApi.getInstance().extractAppId(url);
        if (session.getApp().checkOwnContentId(id)) {
            session.loadContent(id);
        } else {
            Intent intent = new Intent("OPEN_APP");
            intent.putExtra("OPEN_APP_PUBLIC_ID", id.replace("@", ""));
            LocalBroadcastManager.getInstance(session.getActivity()).sendBroadcast(intent);
        }
        return true;
    }
}
