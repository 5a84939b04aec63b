/*
 * Groups static helpers: two turn glue invocation handlers into boundary interfaces, and two check
 * an update's signature and manifest, each throwing SecurityException when it rejects.
 */
package app.proxy;


import app.update.UrlPolicy;

import java.lang.reflect.InvocationHandler;
import java.net.URI;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public abstract class UpdateVerifier {
    public static Object wrap(Class<?> type, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler);
    }

    /**
     * Delegates straight to wrap; ProviderHolder and WebMessageCompat both go through this name.
     */
    public static Object convertBoundary(Class<?> type, InvocationHandler handler) {
        return wrap(type, handler);
    }

    /**
     * Throws unless the base64 SHA256withECDSA signature verifies over the payload bytes.
     */
    public static void verifySignature(byte[] payload, String base64Signature, PublicKey publicKey) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey);
        signature.update(payload);
        // The basic Base64 decoder is used, so URL-safe or malformed text throws
        // IllegalArgumentException before any verification happens.
        if (!signature.verify(Base64.getDecoder().decode(base64Signature))) {
            throw new SecurityException("Bad update signature");
        }
    }

    /**
     * Throws unless the manifest describes an update that this device can take; returns the
     * download URI.
     */
    public static URI scheduleUpdate(int versionCode, long bytes, String sha256, String url, String packageName, int minSdk, int sdkInt) {
        URI uri = UrlPolicy.parseHttpsUri(url);
        // Any one failure rejects: versionCode must be at least 10, the size positive, the hash
        // exactly 64 lowercase hex digits (uppercase fails), the URL accepted by UrlPolicy, the
        // package the one fixed name, and minSdk no higher than sdkInt, so minSdk 35 on sdkInt 34
        // is refused.
        if (versionCode <= 9 || bytes <= 0 || !sha256.matches("[0-9a-f]{64}") || uri == null
            || !"ink.ident.workspace".equals(packageName) || minSdk > sdkInt) {
            throw new SecurityException("Update not applicable");
        }
        return uri;
    }
}
