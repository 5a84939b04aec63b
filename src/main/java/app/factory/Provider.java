/*
 * A supplier interface whose single method returns an untyped object on demand.
 */
package app.factory;

public interface Provider {
    Object get();
}
