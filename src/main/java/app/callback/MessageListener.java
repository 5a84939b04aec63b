/*
 * Immutable pair of a bridge kind and the object it acts for, both fixed at construction and read
 * directly through public final fields.
 */
package app.callback;

/**
 * What a web message listener acts for: kind 8 is the app bridge (target MainActivity), any other
 * kind the passkey bridge (target PasskeyRequestHandler).
 */
public final class MessageListener {
    public final int kind;
    public final Object target;

    public MessageListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
