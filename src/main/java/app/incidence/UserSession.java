package app.incidence;

/**
 * Holds the caller's identity for requests; the id is sent with every request and goes into the
 * request hash, and kind is also read as a toolbar color.
 */
public class UserSession {

    private String id;
    private int kind;
    private String deviceId;

    public int getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UserSession(String id, int kind) {
        this.id = id;
        this.kind = kind;
        // An empty device id is what the create request sends when none was given.
        this.deviceId = "";
    }

    public UserSession(String id, int kind, String deviceId) {
        this.id = id;
        this.kind = kind;
        this.deviceId = deviceId;
    }
}
