/*
 * Contract for turning a Request into a Promise of a value whose Java type getType reports.
 */
package app.converters;

import java.lang.reflect.Type;

import app.net.Request;

import app.futures.Promise;

public interface Converter {

    String getName();
    Promise convert(Request request);
    Type getType();
}
