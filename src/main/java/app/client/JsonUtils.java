/*
 * Static helpers for org.json data: one turns null and the text "null" into an empty string, the
 * other deep-merges one object into another.
 */
package app.client;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class JsonUtils {

    public static String nullToEmpty(String str) {
        return (str == null || str.equals("null") ? "" : str);
    }


    /**
     * Changes source and returns it. Nested objects present on both sides merge recursively; other
     * values replace. An exception stops the merge quietly, and keys already applied stay.
     */
    public static JSONObject mergeJson(JSONObject source, JSONObject overrides) {

        try {

            Iterator<String> keys = overrides.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                Object o = overrides.get(key);
                if (o instanceof JSONObject && source.has(key)) {

                    o = mergeJson(source.getJSONObject(key), (JSONObject) o);
                }
                source.put(key, o);
            }
        } catch (Exception ex) {
            // Do nothing
        }
        return source;
    }
}
