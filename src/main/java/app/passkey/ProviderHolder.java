/*
 * Loads the WebView support-library glue once, by reflection, and keeps its provider factory, its
 * compat converter and the feature names it reports. The static provider is built while the class
 * initializes, so the first use of ProviderHolder triggers the lookup, and every later caller
 * shares that one result or its null.
 */
package app.passkey;

import android.webkit.WebView;

import app.proxy.UpdateVerifier;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * The WebView's support-library glue, found as Chromium ships it: SupportLibReflectionUtil in the
 * WebView's class loader creates the provider factory. provider is null when no glue is present.
 */
public final class ProviderHolder {
    public static final ProviderHolder provider = load();

    public final WebViewProviderFactoryBoundaryInterface factory;
    public final Object converter;
    public final List<String> features;

    public ProviderHolder(WebViewProviderFactoryBoundaryInterface factory) {
        this.factory = factory;
        // The converter comes back as a raw invocation handler and is wrapped into the converter
        // boundary interface before it is stored.
        this.converter = UpdateVerifier.convertBoundary(WebkitToCompatConverterBoundaryInterface.class, factory.getWebkitToCompatConverter());
        // Arrays.asList gives a fixed-size view of the reported array; ApiSupport only reads it
        // with contains.
        this.features = Arrays.asList(factory.getSupportedFeatures());
    }

    public static ProviderHolder load() {
        try {
            // initialize=false loads the class without running its static initializer, and the
            // class loader is the WebView's rather than the app's.
            Class<?> util = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, WebView.getWebViewClassLoader());
            InvocationHandler handler = (InvocationHandler) util.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
            return new ProviderHolder((WebViewProviderFactoryBoundaryInterface) UpdateVerifier.convertBoundary(WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
