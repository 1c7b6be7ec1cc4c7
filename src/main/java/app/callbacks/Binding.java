/*
 * Binding handed to ClassCallback together with a Class.
 */
package app.callbacks;

public class Binding {
}
