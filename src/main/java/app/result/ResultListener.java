/*
 * A single-method interface whose get returns an untyped result object.
 */
package app.result;

public interface ResultListener {
    Object get();
}
