/*
 * A PasskeyMessageHandler whose enableWebauthn does nothing; kind and target pass unchanged to the
 * parent constructor.
 */
package app.passkey;

/**
 * Settings adapter for a WebSettings that the glue cannot convert: enabling does nothing.
 */
public final class NoOpPasskeyMessageHandler extends PasskeyMessageHandler {
    public NoOpPasskeyMessageHandler(int kind, Object target) {
        super(kind, target);
    }

    @Override
    public void enableWebauthn() {
    }
}
