/*
 * Picks a display string from a JSON object whose keys are language codes.
 */
package app.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

public class LocalizedTitle {
    JsonObject localizedStrings;

    public LocalizedTitle(JsonObject localizedStrings) {this.localizedStrings=localizedStrings;}

    @Override
    public String toString() {
        // Uses the device language, such as "es". If that key is absent, the loop returns the
        // first entry's value in iteration order, and an empty object gives "".
        String locale = Locale.getDefault().getLanguage();
        if (localizedStrings.has(locale)) {
            return localizedStrings.get(locale).getAsString();
        } else {
            for (Map.Entry<String, JsonElement> e : localizedStrings.entrySet())
                return e.getValue().getAsString();

            return "";
        }
    }
}
