/*
 * Maps each feature to the exact string the glue lists, and answers support by looking that string
 * up in ProviderHolder's feature list.
 */
package app.passkey;

/**
 * WebView features by the name that the WebView glue reports them under.
 */
public enum ApiSupport {
    WEB_AUTHENTICATION("WEB_AUTHENTICATION"),
    /**
     * Matched verbatim with its suffix, so a bare name in the list would not count.
     */
    DOCUMENT_START_SCRIPT("DOCUMENT_START_SCRIPT:1"),
    WEB_MESSAGE_LISTENER("WEB_MESSAGE_LISTENER"),
    WEB_MESSAGE_ARRAY_BUFFER("WEB_MESSAGE_ARRAY_BUFFER");

    public final String feature;

    ApiSupport(String feature) {
        this.feature = feature;
    }

    public boolean isSupported() {
        return ProviderHolder.provider != null && ProviderHolder.provider.features.contains(feature);
    }
}
