package util;

/**
 * App ids as found at the end of an app URL.
 */
public abstract class AppIds {

    /**
     * Drops a query or fragment and a trailing '/', so "@name/?x=1" gives "@name".
     */
    public static String normalize(String id) {
        String result = id.split("[?#]", 2)[0];
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
