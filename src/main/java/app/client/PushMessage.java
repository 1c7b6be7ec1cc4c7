package app.client;

/**
 * A pending push message as PushStore keeps it: its text and the content and incidence it refers to.
 */
public class PushMessage {
    public final String message;
    public final String content;
    public final String incidence;

    public PushMessage(String message, String content, String incidence) {
        this.message = message;
        this.content = content;
        this.incidence = incidence;
    }
}
