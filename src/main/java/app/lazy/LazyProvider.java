/*
 * A single-method interface that hands back an untyped object when get is called.
 */
package app.lazy;

public interface LazyProvider {
    Object get();
}
