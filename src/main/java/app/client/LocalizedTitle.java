package app.client;

import h3.h_2;
import h3.k_2;

import java.util.Locale;
import java.util.Map;

/**
 * Title that resolves to the device language at print time.
 */
public class LocalizedTitle {
    k_2 localizedStrings;

    public LocalizedTitle(k_2 localizedStrings) {this.localizedStrings=localizedStrings;}

    @Override
    public String toString() {
        String locale = Locale.getDefault().getLanguage();
        if (localizedStrings.t(locale)) {
            return localizedStrings.s(locale).h();
        } else {
            // With no match for the language, the first entry in iteration order is used, or "" if
            // there are none.
            for (Map.Entry<String, h_2> e : localizedStrings.r())
                return e.getValue().h();

            return "";
        }
    }
}
