package util;

/**
 * App ids as found at the end of an app URL.
 */
public abstract class AppIds {

    /**
     * Drops a query or fragment and a trailing '/', so "@name/?x=1" gives "@name".
     */
    public static String normalize(String id) {
        return id.split("[?#]", 2)[0].replaceAll("/+$", "");
    }
}
