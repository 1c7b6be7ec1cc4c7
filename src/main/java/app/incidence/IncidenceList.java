/*
 * Holds the process-wide list of reports, rebuilt from each server array passed in by
 * IncidenceApi; readers access entries by position.
 */
package app.incidence;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class IncidenceList {

    private static final IncidenceList instance = new IncidenceList();
    private ArrayList incidences;

    public static IncidenceList getInstance() {
        return instance;
    }

    private IncidenceList() {
        this.incidences = new ArrayList();
    }

    public int getCount() {
        return this.incidences.size();
    }

    public Incidence getIncidence(int position) {
        return (Incidence) this.incidences.get(position);
    }

    /**
     * Clears before parsing, so an empty array leaves no stale entries; every element must be a
     * JSON object.
     */
    public void loadIncidences(JsonArray incidences) {
        this.incidences.clear();
        for (int i = 0; i < incidences.size(); ++i) {
            JsonObject incidence = incidences.get(i).getAsJsonObject();
            if (incidence != null) {
                this.incidences.add(new Incidence(incidence));
            }
        }
    }
}
