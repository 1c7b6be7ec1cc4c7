package app.incidence;

import h3.k_2;

/**
 * Read-only view over the server's defaults reply; each getter falls back to zero or false when
 * its key is absent.
 */
public class ServerSettings {

    private k_2 settings;

    public ServerSettings(k_2 settings) {
        this.settings = settings;
    }

    /**
     * True both for an explicit radius of 0 and for a reply with no radius key.
     */
    public Boolean hasNoRadius() {
        return this.getRadius() == 0;
    }

    public Double getLatitude() {
        k_2 map = this.settings.s("location").e();
        // A missing location or latitude yields 0, so callers can't tell it from a real zero
        // coordinate.
        return map !=  null && map.t("latitude") ? map.s("latitude").b() : 0;
    }

    public Double getLongitude() {
        k_2 map = this.settings.s("location").e();
        return map != null && map.t("longitude") ? map.s("longitude").b() : 0;
    }

    public int getRadius() {
        return this.settings.t("radius") ? this.settings.s("radius").c() : 0;
    }

    public Boolean isRequiredEmail() {
        return this.settings.t("requiredEmail") && this.settings.s("requiredEmail").a();
    }

    public Boolean isRequiredName() {
        return this.settings.t("requiredName") && this.settings.s("requiredName").a();
    }

    public Boolean isRequiredPhone() {
        return this.settings.t("requiredPhone") && this.settings.s("requiredPhone").a();
    }
}
