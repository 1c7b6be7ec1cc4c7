/*
 * Holds a single integer color resource identifier as a shared constant.
 */
package app.resources;

public abstract class ColorResources {
    public static final int COLOR_RESOURCE = 2131099754;
}
