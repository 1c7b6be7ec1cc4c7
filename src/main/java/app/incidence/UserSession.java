package app.incidence;

/**
 * Holds the caller's identity for requests; the id is sent with every request and goes into the
 * request hash, and color tints the toolbar and the module's controls.
 */
public class UserSession {

    private String id;
    private int color;
    private String deviceId;

    public int getColor() {
        return color;
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UserSession(String id, int color) {
        this.id = id;
        this.color = color;
        // An empty device id is what the create request sends when none was given.
        this.deviceId = "";
    }

    public UserSession(String id, int color, String deviceId) {
        this.id = id;
        this.color = color;
        this.deviceId = deviceId;
    }
}
