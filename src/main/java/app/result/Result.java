/*
 * Result handed to PairCallback together with its error callback.
 */
package app.result;

public class Result {
}
