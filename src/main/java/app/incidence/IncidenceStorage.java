/*
 * Keeps report identifiers and the last load time in default shared preferences, and holds the
 * server settings in memory only. Identifiers are stored as one comma-joined string. The writers
 * here keep that string starting with an empty entry, so readers split it and drop the first
 * element. setContext must be called before any preference access, since every preference method
 * reads the static context.
 */
package app.incidence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class IncidenceStorage {

    private static final IncidenceStorage instance = new IncidenceStorage();
    private ServerSettings settings;
    private static Context context;

    public static IncidenceStorage getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(IncidenceStorage.context);
    }

    private IncidenceStorage() { }

    // PUBLIC

    public void addIncidenceIdentifier(String id) {
        // Example: an empty value splits to one empty entry, so adding a stores ",a" and then
        // adding b stores ",a,b". Duplicates are not checked.
        SharedPreferences preferences = getPreferences();
        String identifiers = preferences.getString("INCIDENCE_IDENTIFIERS", "");
        ArrayList list = new ArrayList(Arrays.asList(identifiers.split(",")));
        list.add(id);
        preferences.edit().putString("INCIDENCE_IDENTIFIERS", TextUtils.join(",", list)).apply();
    }

    public void setContext(Context context) {
        IncidenceStorage.context = context;
    }

    /**
     * Returns a new list each call, with active ids first and archived ones after them.
     */
    public ArrayList getAllIdentifiers() {
        ArrayList identifiers = getIdentifiers();
        ArrayList archived = getArchivedIdentifiers();
        identifiers.addAll(archived);
        return identifiers;
    }

    /**
     * Reads the archived key in the same leading-empty format; this class never writes that key.
     */
    public ArrayList getArchivedIdentifiers() {
        ArrayList archived = new ArrayList();
        SharedPreferences preferences = getPreferences();
        String identifiers = preferences.getString("ARCHIVED_INCIDENCE_IDENTIFIERS", "");
        if (!identifiers.isEmpty()) {
            archived.addAll(Arrays.asList(identifiers.split(",")));
            archived.remove(0);
        }
        return archived;
    }

    public ServerSettings getSettings() {
        return this.settings;
    }

    public ArrayList getIdentifiers() {
        ArrayList list = new ArrayList();
        SharedPreferences preferences = getPreferences();
        String identifiers = preferences.getString("INCIDENCE_IDENTIFIERS", "");
        if (!identifiers.isEmpty()) {
            // Java's split keeps the leading empty string, so ",a,b" becomes [a, b] once index 0
            // is removed.
            list.addAll(Arrays.asList(identifiers.split(",")));
            list.remove(0);
        }
        return list;
    }

    public long getLastCheck() {
        SharedPreferences preferences = getPreferences();
        return preferences.getLong("LAST_CHECK_INCIDENCES_LIST", 0);
    }

    public void clearIdentifiers() {
        getPreferences().edit().remove("INCIDENCE_IDENTIFIERS").apply();
    }

    /**
     * Removes only the first match. Example: ",a,b" minus a becomes [b], then ["", b], stored as
     * ",b". Removing the last id stores an empty string.
     */
    public void removeIdentifier(String id) {
        SharedPreferences preferences = getPreferences();
        ArrayList identifiers = getIdentifiers();
        identifiers.remove(id);
        // keep the leading empty entry that getIdentifiers() skips
        identifiers.add(0, "");
        clearIdentifiers();
        preferences.edit().putString("INCIDENCE_IDENTIFIERS", TextUtils.join(",", identifiers)).apply();
    }

    public void setSettings(ServerSettings settings) {
        this.settings = settings;
    }

    public void updateLastCheck() {
        // Stored as device time in milliseconds, without the server offset that buildHash applies.
        getPreferences().edit().putLong("LAST_CHECK_INCIDENCES_LIST", System.currentTimeMillis()).apply();
    }

}
