/*
 * Bridges web-page passkey requests to Android credential providers and sends each outcome back to
 * the page as a JSON message. The same fields also serve nested-scroll dispatch and
 * task-completion bookkeeping, and each role casts them to its own types. For passkeys, start
 * stores a fresh CancellationSignal and request id, then hands the request to a provider.
 * postCredential and reportFailure must win claimSignal before posting, so only the first outcome
 * for the current request, on a trusted page, is delivered. For scrolling, activity and webView
 * are the parents; for tasks, activity is the lock, webView the result and activeRequestId the
 * failure.
 */
package app.passkey;

import app.update.CredentialHandler;
import app.update.MainActivityExecutor;

import app.update.UrlPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.widget.NestedScrollView;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.domerrors.DomError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import ink.ident.workspace.MainActivity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

import S0.a_2;
import S0.c_2;
import S0.e_2;
import S0.f_2;
import S0.g_2;

import v0.q_2;

/**
 * Shared state holder: runs native passkey requests for the web view, dispatches nested scrolling
 * to parent views, and tracks a task's completion, result and listeners.
 */
public final class PasskeyRequestHandler {
    /**
     * Holds the masked diagnostic text from the most recent reportFailure call. It is volatile, so
     * a write on a callback thread is visible to any other thread that reads it. Within this class
     * only reportFailure replaces the initial text.
     */
    public static volatile String lastFailureDetail = "No native passkey failure recorded in this app session.";

    /**
     * For passkeys, claimSignal refuses and postError does nothing while this is true. For
     * scrolling, dispatch happens only while it is true. For tasks, it means the task is complete.
     */
    public boolean finished;

    /**
     * Cast to MainActivity for passkey requests, returned as the type 0 scroll parent, and used as
     * the monitor for task state. It must be non-null before getResult, isSuccessful,
     * checkNotComplete or flushListeners, because synchronizing on null throws
     * NullPointerException.
     */
    public Object activity;

    /**
     * The WebView whose current URL claimSignal checks, the type 1 scroll parent, or the task
     * result returned by getResult.
     */
    public Object webView;

    /**
     * The CancellationSignal of the pending request, compared by identity in claimSignal, and null
     * when none is pending. Scroll code casts it to the NestedScrollView being scrolled, and
     * listener code casts it to the listener queue.
     */
    public Object activeRequest;

    /**
     * The pending request's id, reset to an empty string once the request is claimed or cancelled.
     * Scroll code stores a two-element int scratch array here when the field is null. Task code
     * reads it as the failure, where null means success.
     */
    public Serializable activeRequestId;

    /**
     * Posts {"id": requestId, "credential": parsed credentialJson} to the page. Parsing
     * credentialJson as a JSONObject means malformed provider output fails here and becomes a
     * DataError reply rather than reaching the page as raw text.
     */
    public static void postCredential(
        final PasskeyRequestHandler handler,

        final CancellationSignal requestCancellationSignal,
        final JsReplyProxyAdapter bridge,

        final String requestId,
        final String credentialJson
    ) {
        // Returns silently if the outcome is stale, already claimed, or the page has left a
        // trusted host. A successful claim clears the pending request, so a second call with the
        // same signal also returns here.
        if (!handler.claimSignal(requestCancellationSignal)) {
            return;
        }

        try {
            final String message =
                new JSONObject()
                    .put("id", requestId)
                    .put("credential", new JSONObject(credentialJson))
                    .toString();

            // Without web message listener support the exception is caught below. postError makes
            // the same check, so in that case nothing reaches the page.
            if (!ApiSupport.WEB_MESSAGE_LISTENER.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }

            bridge.boundary.postMessage(message);
        }
        catch (final Exception error) {
            // By this point the claim has succeeded, so this error is the only reply for the
            // request.
            handler.postError(bridge, requestId, "DataError", "The credential response could not be read. Nothing was signed in.");
        }
    }

    /**
     * Converts a provider exception into a DOM-style error name, a user-facing message with a
     * short code, and a masked diagnostic stored in lastFailureDetail, then posts the error to the
     * page. For example, a NoCredentialException for operation "get" yields name NotFoundError and
     * code PK-LOGIN-NO-MATCH.
     */
    public static void reportFailure(
        final PasskeyRequestHandler handler,

        final CancellationSignal requestCancellationSignal,
        final JsReplyProxyAdapter bridge,

        final String requestId,
        final String operation,

        final Exception error
    ) {
        // Same claim as in postCredential. When the claim fails, nothing is recorded in
        // lastFailureDetail either.
        if (!handler.claimSignal(requestCancellationSignal)) {
            return;
        }

        String errorName;
        String code;
        String message;

        DomError domError = null;

        // Any operation other than "get" is labelled SETUP, so the code prefix is either PK-LOGIN-
        // or PK-SETUP-.
        code = "PK-" + ("get".equals(operation) ? "LOGIN" : "SETUP") + "-";

        // Only the public-key DOM exceptions carry a DomError. When one is present, it decides the
        // name and code ahead of every other branch.
        if (error instanceof GetPublicKeyCredentialDomException) {
            domError = ((GetPublicKeyCredentialDomException) error).getDomError();
        }
        else if (error instanceof CreatePublicKeyCredentialDomException) {
            domError = ((CreatePublicKeyCredentialDomException) error).getDomError();
        }

        if (domError != null) {
            // The DomError's simple class name becomes the page-facing error name. For example,
            // SecurityError gives errorName SecurityError and code suffix DOM-SECURITY, because
            // removing "Error" leaves "Security" before upper-casing.
            errorName = domError.getClass().getSimpleName();
            code += ("DOM-" + errorName.replace("Error", "").toUpperCase(Locale.ROOT));
        }
        else if (error instanceof GetCredentialCancellationException
                 || error instanceof CreateCredentialCancellationException) {
            // User dismissal maps to NotAllowedError, the name WebAuthn uses when the user
            // cancels.
            errorName = "NotAllowedError";
            code += "CANCELLED";
        }
        else if (error instanceof NoCredentialException) {
            errorName = "NotFoundError";
            code += "NO-MATCH";
        }
        else if (error instanceof GetCredentialInterruptedException
                 || error instanceof CreateCredentialInterruptedException) {
            errorName = "AbortError";
            code += "INTERRUPTED";
        }
        else if (error instanceof GetCredentialProviderConfigurationException
                 || error instanceof CreateCredentialProviderConfigurationException) {
            // Configuration problems, missing create options and unrecognised exceptions all share
            // NotReadableError and therefore the generic message below. Only the code suffix tells
            // them apart.
            errorName = "NotReadableError";
            code += "APP-INTEGRATION";
        }
        else if (error instanceof GetCredentialUnsupportedException
                 || error instanceof CreateCredentialUnsupportedException) {
            errorName = "NotSupportedError";
            code += "UNSUPPORTED";
        }
        else if (error instanceof CreateCredentialNoCreateOptionException) {
            errorName = "NotReadableError";
            code += "NO-CREATE-OPTION";
        }
        else {
            errorName = "NotReadableError";
            code += "NATIVE-UNKNOWN";
        }

        // The message is chosen by error name, so a DOM error gets a specific text only when its
        // name matches exactly. For example, a DOM NotAllowedError gets the cancellation text,
        // while other DOM names fall through to the generic text.
        if ("NotAllowedError".equals(errorName)) {
            message = "Passkey action cancelled. Try again only when you are ready.";
        }
        else if ("AbortError".equals(errorName)) {
            message = "The passkey request was interrupted. Try again when ready.";
        }
        else if ("NotFoundError".equals(errorName)) {
            message = "No matching Portal.example passkey was returned to this app. "
                + "Use email or password to sign in; your existing passkeys have not been removed.";
        }
        else if ("SecurityError".equals(errorName)) {
            // SecurityError can only arrive through a DomError, since no exception branch above
            // assigns it.
            message = "Passkey verification rejected the app request. "
                + "Use email or password for now, then copy Passkey diagnostics from the app menu.";
        }
        else {
            message = "The app could not complete the passkey request. "
                + "Copy Passkey diagnostics from the app menu so the actual error can be checked. "
                + "Email and password sign-in remain available.";
        }

        // The detail is built from the operation, the code, class names and masked messages. The
        // request JSON and the credential are never appended.
        final StringBuilder detail = new StringBuilder();

        detail
            .append("Operation: ")

            .append(operation)

            .append("\nCode: ")
            .append(code)

            .append("\nException: ")
            .append(error.getClass().getName());

        if (domError != null) {
            detail
                .append("\nDOM error: ")
                .append(domError.getClass().getSimpleName());
        }

        Throwable cause = error;

        // Walk up to three causes, masking anything that could identify the user or the credential.
        for (int depth = 0; cause != null && depth < 3; depth++) {
            // cause starts as the exception itself, so depth 0 is the top-level message and at
            // most two causes follow it.
            final String causeMessage = cause.getMessage();

            String safeCauseMessage;

            // A null message contributes nothing, because empty text is skipped below.
            if (causeMessage == null) {
                safeCauseMessage = "";
            }
            else if (causeMessage.indexOf('{') >= 0
                     || (causeMessage.trim().startsWith("[")
                         && !causeMessage.trim().matches("^\\[[0-9]{1,5}\\].*"))) {
                // A message containing a brace, or starting with a bracket other than a short
                // numeric tag, looks like a structured dump, so it is replaced whole rather than
                // masked. For example, "[42] timeout" is kept and masked, while "[{...}]" is
                // omitted.
                safeCauseMessage = "Structured provider detail omitted";
            }
            else {
                // Masks in a fixed order. Control characters go first so later patterns see
                // single-line text. URLs and e-mail addresses come next, so they get their own
                // labels before the broad identifier rule. Then come key/value secrets, dotted
                // IPv4-like addresses, runs of 24 or more token characters, and standalone numbers
                // of six or more digits.
                safeCauseMessage = causeMessage
                    .replaceAll("[\\p{Cntrl}]", " ")

                    .replaceAll("(?i)https?://\\S+", "[url]")
                    .replaceAll("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", "[email]")

                    .replaceAll("(?i)(?:challenge|token|password|credentialId|rawId|userHandle)\\s*[:=]\\s*\\S+", "[sensitive field]")
                    .replaceAll("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b", "[address]")
                    .replaceAll("[A-Za-z0-9_+/=~.-]{24,}", "[identifier]")
                    .replaceAll("\\b[0-9]{6,}\\b", "[number]");

                // Each masked cause message is capped at 240 characters.
                safeCauseMessage = safeCauseMessage.substring(
                    0,
                    Math.min(safeCauseMessage.length(), 240)
                );
            }

            if (!safeCauseMessage.isEmpty()) {
                detail
                    .append("\nProvider detail: ")
                    .append(safeCauseMessage);
            }

            // Stops when a throwable is its own cause, so the same message is not repeated. It
            // also stops once the detail passes 1200 characters, so no further causes are
            // appended.
            if (cause.getCause() == cause || detail.length() > 1200) {
                break;
            }

            cause = cause.getCause();
        }

        // A hard cap of 1400 characters bounds the stored text even when the operation string or
        // class names are long.
        final String safeDetail = detail.substring(0, Math.min(detail.length(), 1400));

        // The code is shown to the user in parentheses, for example "... (PK-SETUP-CANCELLED)", so
        // it can be matched against the stored diagnostics.
        final String visibleMessage = message + " (" + code + ")";

        // Stored before posting, so the diagnostics are kept even if postError drops the message.
        lastFailureDetail = safeDetail;

        handler.postError(bridge, requestId, errorName, visibleMessage);
    }

    /**
     * Takes ownership of the given request if it is still the active one and the page is still trusted.
     */
    public boolean claimSignal(final CancellationSignal signal) {
        // activity must be a MainActivity. The identity check rejects outcomes for a request that
        // was cancelled or replaced by a newer start call, and the finishing and destroyed checks
        // stop replies to a torn-down activity.
        final Activity currentActivity = (MainActivity) activity;

        if (finished || activeRequest != signal || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return false;
        }

        // The URL is read at claim time, because the page may have navigated while the provider UI
        // was open. An untrusted host gets no reply, and the request stays unclaimed.
        final String current = ((WebView) webView).getUrl();

        if (!UrlPolicy.isTrustedHost(current)) {
            return false;
        }

        // Clearing the request makes the claim one-shot: a second outcome for the same signal
        // fails the identity check.
        activeRequest = null;
        activeRequestId = "";

        return true;
    }

    /**
     * Wraps the listener with e_2.a in an f_2, adds it to the queue held in activeRequest, then
     * calls flushListeners. flushListeners passes this object to the queue only once finished is
     * set.
     */
    public void addListener(final c_2 listener) {
        final g_2 executor = e_2.a;

        final f_2 completionListener = new f_2(executor, listener);

        ((R.f_2) activeRequest).d(completionListener);

        flushListeners();
    }

    /**
     * Same steps as the overload above, for the other listener type.
     */
    public void addListener(final C.c_2 listener) {
        final g_2 executor = e_2.a;

        final f_2 completionListener = new f_2(executor, listener);

        ((R.f_2) activeRequest).d(completionListener);

        flushListeners();
    }

    /**
     * Begins a new request. The fresh signal replaces any previous activeRequest without
     * cancelling it, so later outcomes for the old request fail claimSignal. Any operation other
     * than "create" is treated as a get.
     */
    public void start(
        final JsReplyProxyAdapter bridge,

        final String operation,
        final String requestId,
        final String requestJson
    ) throws PackageManager.NameNotFoundException {
        final CancellationSignal requestCancellationSignal = new CancellationSignal();

        activeRequest = requestCancellationSignal;

        activeRequestId = requestId;

        // Supplies the Context for provider selection and for the package manager check below.
        final Context context = (MainActivity) activity;

        if ("create".equals(operation)) {
            final CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);

            // The executor and the callback are both built with 0 in this branch and 1 in the get
            // branch.
            final MainActivityExecutor mainThreadExecutor = new MainActivityExecutor(this, 0);

            final CredentialHandler callback = new CredentialHandler(
                this,

                requestCancellationSignal,
                bridge,

                requestId,

                operation,

                0
            );

            // A null provider is reported through the callback's onError as a configuration
            // exception rather than thrown, and the method then returns.
            final CredentialProvider credentialProvider = PasskeyMessageHandler.selectCredentialProvider(new PasskeyMessageHandler(1, context), request);

            if (credentialProvider == null) {
                callback.onError(
                    new CreateCredentialProviderConfigurationException(
                        "createCredentialAsync no provider dependencies found - please ensure the "
                            + "desired provider dependencies are added"
                    )
                );

                return;
            }

            // Watches are refused only for creation; the get branch below has no such check.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
                callback.onError(new CreateCredentialUnsupportedException("createCredential is not supported on this device"));

                return;
            }

            // The provider receives the same signal stored in activeRequest, so cancel also
            // signals the provider.
            credentialProvider.onCreateCredential(context, request, requestCancellationSignal, mainThreadExecutor, callback);

            return;
        }

        // A get request wraps requestJson in exactly one public-key option.
        final GetCredentialRequest request = new GetCredentialRequest(Collections.singletonList(new GetPublicKeyCredentialOption(requestJson)));

        final MainActivityExecutor mainThreadExecutor = new MainActivityExecutor(this, 1);

        final CredentialHandler callback = new CredentialHandler(
            this,

            requestCancellationSignal,
            bridge,

            requestId,

            operation,

            1
        );

        final CredentialProvider credentialProvider = PasskeyMessageHandler.selectCredentialProvider(new PasskeyMessageHandler(1, context), request);

        if (credentialProvider == null) {
            callback.onError(
                new GetCredentialProviderConfigurationException(
                    "getCredentialAsync no provider dependencies found - please ensure the "
                        + "desired provider dependencies are added"
                )
            );

            return;
        }

        credentialProvider.onGetCredential(context, request, requestCancellationSignal, mainThreadExecutor, callback);
    }

    /**
     * Clears the pending request before cancelling the signal, so any outcome delivered because of
     * the cancellation fails claimSignal and posts nothing. With nothing pending, it only resets
     * the id.
     */
    public void cancel() {
        final CancellationSignal signal = (CancellationSignal) activeRequest;

        activeRequest = null;
        activeRequestId = "";

        if (signal != null) {
            signal.cancel();
        }
    }

    /**
     * Forwards a fling to the type 0 parent only while finished is set, treating activeRequest as
     * the NestedScrollView. A parent without the method is logged, and the fling is reported as
     * not consumed.
     */
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        if (finished) {
            final ViewParent parent = getNestedScrollingParent(0);

            if (parent != null) {
                final NestedScrollView view = (NestedScrollView) activeRequest;

                try {
                    return parent.onNestedPreFling(view, velocityX, velocityY);
                }
                catch (final AbstractMethodError error) {
                    Log.e(
                        "ViewParentCompat",
                        "ViewParent " + parent + " does not implement interface method onNestedPreFling",
                        error
                    );

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Offers dx and dy to the parent for the given type before the view scrolls, and returns true
     * when the parent consumed any part. consumed and offsetInWindow are output arrays.
     */
    public boolean dispatchNestedPreScroll(
        final int dx,
        final int dy,

        final int type,

        int[] consumed,
        final int[] offsetInWindow
    ) {
        final View view = (NestedScrollView) activeRequest;

        boolean scrolled = false;

        if (finished) {
            final ViewParent parent = getNestedScrollingParent(type);

            if (parent != null) {
                // A zero delta dispatches nothing: offsetInWindow is zeroed when supplied, and the
                // result is false either way.
                if (dx == 0 && dy == 0) {
                    if (offsetInWindow != null) {
                        offsetInWindow[0] = 0;
                        offsetInWindow[1] = 0;

                        return false;
                    }
                }
                else {
                    int startX;
                    int startY;

                    // The window position is sampled before and after the parent call, so
                    // offsetInWindow reports how far the view moved. For example, a start y of 300
                    // and an end y of 260 gives -40.
                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);

                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    else {
                        startX = 0;
                        startY = 0;
                    }

                    // Fall back to a reusable scratch array when the caller passes none.
                    if (consumed == null) {
                        if (activeRequestId == null) {
                            activeRequestId = new int[2];
                        }

                        consumed = (int[]) activeRequestId;
                    }

                    // Cleared before the parent writes into it, because the scratch array is
                    // reused across calls.
                    consumed[0] = 0;
                    consumed[1] = 0;

                    // NestedScrollingParent2 parents receive the scroll type. Plain parents are
                    // called only for type 0, so type 1 pre-scroll is dropped for them.
                    if (parent instanceof NestedScrollingParent2) {
                        ((NestedScrollingParent2) parent).onNestedPreScroll(view, dx, dy, consumed, type);
                    }
                    else if (type == 0) {
                        try {
                            parent.onNestedPreScroll(view, dx, dy, consumed);
                        }
                        catch (final AbstractMethodError error) {
                            Log.e(
                                "ViewParentCompat",
                                "ViewParent " + parent + " does not implement interface method onNestedPreScroll",
                                error
                            );
                        }
                    }

                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);

                        offsetInWindow[0] -= startX;
                        offsetInWindow[1] -= startY;
                    }

                    if (consumed[0] != 0 || consumed[1] != 0) {
                        scrolled = true;
                    }
                }
            }
        }

        return scrolled;
    }

    /**
     * Reports the scroll the view has done and what it left over. It returns true whenever a
     * parent exists and any delta is non-zero, whatever the parent consumed.
     */
    public boolean dispatchNestedScroll(
        final int dxConsumed,
        final int dyConsumed,
        final int dxUnconsumed,
        final int dyUnconsumed,

        final int[] offsetInWindow,

        final int type,

        final int[] consumed
    ) {
        final NestedScrollView view = (NestedScrollView) activeRequest;

        if (finished) {
            final ViewParent parent = getNestedScrollingParent(type);

            if (parent != null) {
                if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                    int startX;
                    int startY;

                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);

                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    else {
                        startX = 0;
                        startY = 0;
                    }

                    int[] parentConsumed;

                    // The scratch array is zeroed. A caller-supplied array is left as passed and
                    // is added to.
                    if (consumed == null) {
                        if (activeRequestId == null) {
                            activeRequestId = new int[2];
                        }

                        parentConsumed = (int[]) activeRequestId;

                        parentConsumed[0] = 0;
                        parentConsumed[1] = 0;
                    }
                    else {
                        parentConsumed = consumed;
                    }

                    // NestedScrollingParent3 parents write their own consumption. For other
                    // parents, dyUnconsumed of 15 adds 15 to parentConsumed[1] before the call.
                    if (parent instanceof NestedScrollingParent3) {
                        ((NestedScrollingParent3) parent).onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, parentConsumed);
                    }
                    else {
                        // Older parents consume all remaining scroll.
                        parentConsumed[0] += dxUnconsumed;
                        parentConsumed[1] += dyUnconsumed;

                        if (parent instanceof NestedScrollingParent2) {
                            ((NestedScrollingParent2) parent).onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
                        }
                        else if (type == 0) {
                            try {
                                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                            }
                            catch (final AbstractMethodError error) {
                                Log.e(
                                    "ViewParentCompat",
                                    "ViewParent " + parent + " does not implement interface method onNestedScroll",
                                    error
                                );
                            }
                        }
                    }

                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);

                        offsetInWindow[0] -= startX;
                        offsetInWindow[1] -= startY;
                    }

                    return true;
                }

                // With all deltas zero, only the offset is cleared.
                if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Posts {"id", "error": {"name", "message"}} to the page unless finished is set. Any failure
     * while building or posting is swallowed, so callers cannot tell whether the page received it.
     */
    public void postError(
        final JsReplyProxyAdapter bridge,

        final String requestId,
        final String errorName,
        final String message
    ) {
        if (finished) {
            return;
        }

        try {
            final String payload =
                new JSONObject()
                    .put("id", requestId)
                    .put(

                        "error",

                        new JSONObject()
                            .put("name", errorName)
                            .put("message", message))
                    .toString();

            if (!ApiSupport.WEB_MESSAGE_LISTENER.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }

            bridge.boundary.postMessage(payload);
        }
        catch (final Exception ignored) {
        }
    }

    /**
     * Returns the parent for touch scrolling (type 0) or non-touch scrolling (type 1).
     */
    public ViewParent getNestedScrollingParent(final int type) {
        // Any other type yields null, which every dispatch method treats as having no parent.
        if (type != 0) {
            if (type != 1) {
                return null;
            }

            return (ViewParent) webView;
        }

        return (ViewParent) activity;
    }

    /**
     * Under the activity lock, passes the message and finished to q_2.h. A stored failure is
     * rethrown wrapped in M0.i_2; otherwise webView is returned as the result.
     */
    public Object getResult() {
        Object result;

        synchronized (activity) {
            q_2.h("Task is not yet complete", finished);

            final Exception failure = (Exception) activeRequestId;

            if (failure != null) {
                throw new M0.i_2(failure);
            }

            result = webView;
        }

        return result;
    }

    /**
     * Success means the task finished with no stored failure.
     */
    public boolean isSuccessful() {
        synchronized (activity) {
            return finished && activeRequestId == null;
        }
    }

    /**
     * Returns normally while finished is false. Otherwise it always throws, with a message that
     * describes the stored state.
     */
    public void checkNotComplete() {
        if (finished) {
            boolean complete;

            synchronized (activity) {
                complete = finished;
            }

            IllegalStateException error;

            if (complete) {
                Exception failure;

                synchronized (activity) {
                    failure = (Exception) activeRequestId;
                }

                // Yields "failure" when an exception is stored, otherwise "result " plus
                // getResult's value when successful, otherwise "unknown issue".
                final String state = failure == null
                    ? isSuccessful() ? "result ".concat(String.valueOf(getResult())) : "unknown issue"
                    : "failure";

                error = new a_2("Complete with: ".concat(state), failure);
            }
            else {
                error = new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
            }

            throw error;
        }
    }

    /**
     * Checks finished under the lock but calls the queue outside it, so the queue runs its work
     * without the lock held. Before completion this returns without touching the queue.
     */
    public void flushListeners() {
        synchronized (activity) {
            if (!finished) {
                return;
            }
        }

        ((R.f_2) activeRequest).e(this);
    }
}
