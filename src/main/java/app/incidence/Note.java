package app.incidence;

import h3.k_2;

import utils.CoordinatesValidator;

/**
 * A reply on an incidence, either parsed from the server or created locally with the current time.
 */
public class Note {

    private k_2 data;
    private IncidenceState state;

    public String getDate() {
        return CoordinatesValidator.formatDate((long) this.data.s("date").b());
    }

    public Boolean isFromApp() {
        return this.data.s("fromApp").a();
    }

    public IncidenceState getState() {
        // A locally built note returns its given state; a parsed one builds a new state from data
        // on each call.
        return this.state != null ? this.state : new IncidenceState(this.data.s("state").e());
    }

    public String getText() {
        // Missing text reads as an empty string rather than null.
        return this.data.t("text") ? this.data.s("text").h() : "";
    }

    public Note(k_2 data) {
        this.data = data;
    }

    public Note(IncidenceState state, String text) {
        // Stores date as epoch milliseconds so getDate formats both kinds of note the same way.
        this.data = new k_2();
        this.state = state;
        this.data.p("text", text);
        this.data.o("date", System.currentTimeMillis());
        this.data.n("fromApp", Boolean.TRUE);
    }

}
