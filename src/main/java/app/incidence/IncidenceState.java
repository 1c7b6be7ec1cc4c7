package app.incidence;

import h3.k_2;

/**
 * Wraps an incidence state; null data yields empty color and name.
 */
public class IncidenceState {

    private k_2 data;

    public String getColor() {
        return this.data != null && this.data.t("color") ? this.data.s("color").h() : "";
    }

    public String getName() {
        return this.data != null && this.data.t("name") ? this.data.s("name").h() : "";
    }

    public IncidenceState(k_2 data) {
        this.data = data;
    }

}
