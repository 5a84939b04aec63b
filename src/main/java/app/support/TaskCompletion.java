/*
 * A callback interface through which one untyped result is delivered via setResult.
 */
package app.support;

public interface TaskCompletion {
    void setResult(Object result);
}
