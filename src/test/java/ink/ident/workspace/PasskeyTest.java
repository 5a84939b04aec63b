/*
 * Tests the passkey bridge end to end: the page posts JSON requests to the passkey listener, the
 * credential service answers on the main looper, and each request gets exactly one reply carrying
 * a credential or an error. It also checks request validation, the rule of one open request with
 * cancel and navigation, and how reportFailure maps provider exceptions to DOM error names, codes
 * and masked diagnostics.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.CancellationSignal;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.domerrors.SecurityError;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import app.passkey.PasskeyRequestHandler;
import app.passkey.JsReplyProxyAdapter;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_glue.SupportLibReflectionUtil.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasskeyTest extends AppTestBase {
    /**
     * Sent as the challenge in every request; the get test reads it back unchanged from
     * clientDataJSON.
     */
    static final String CHALLENGE = "c2lnbi1pbi1jaGFsbGVuZ2UtMDE";

    /**
     * Create requests carry rp, user, one key algorithm and required user verification; get
     * requests carry rpId and required verification.
     */
    static JSONObject request(String id, String operation, String rpId) throws Exception {
        JSONObject publicKey = new JSONObject().put("challenge", CHALLENGE);
        if (operation.equals("create")) {
            publicKey.put("rp", new JSONObject().put("id", rpId).put("name", "Nimbus"))
                .put("user", new JSONObject().put("id", "dXNlci0x").put("name", "ada").put("displayName", "Ada"))
                .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                .put("authenticatorSelection", new JSONObject().put("userVerification", "required"));
        } else {
            publicKey.put("rpId", rpId).put("userVerification", "required");
        }
        return new JSONObject().put("id", id).put("operation", operation).put("publicKey", publicKey);
    }

    /**
     * Requests travel as JSON text to the passkey bridge from the main-frame portal origin.
     */
    Reply send(JSONObject message) {
        return post("IdentPasskeyBridge", message.toString());
    }

    /** The credential service answers later; the page's one reply. */
    static JSONObject answer(Reply reply) throws Exception {
        // Idling runs the service's posted callback; any reply count other than one fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reply.messages.size());
        return new JSONObject(reply.messages.get(0));
    }

    @Test
    public void createThenGetReturnCredentialThenAssertion() throws Exception {
        JSONObject created = answer(send(request("create-request-0001", "create", "nimbus.example")));
        assertEquals("create-request-0001", created.getString("id"));
        JSONObject credential = created.getJSONObject("credential");
        // A registration response must include the public key.
        assertTrue(credential.getJSONObject("response").has("publicKey"));

        JSONObject got = answer(send(request("get-request-000001", "get", "nimbus.example")));
        assertEquals("get-request-000001", got.getString("id"));
        JSONObject assertion = got.getJSONObject("credential");
        // Equal ids show that get used the credential created just before.
        assertEquals(credential.getString("id"), assertion.getString("id"));
        // clientDataJSON is base64url, so the URL decoder is needed, and its JSON must hold the
        // same challenge.
        byte[] clientData = Base64.getUrlDecoder().decode(assertion.getJSONObject("response").getString("clientDataJSON"));
        assertEquals(CHALLENGE, new JSONObject(new String(clientData, StandardCharsets.UTF_8)).getString("challenge"));
        assertTrue(assertion.getJSONObject("response").has("signature"));
    }

    @Test
    public void providerFailureReachesPageAndDiagnostics() throws Exception {
        // The code in parentheses ends the message, and the diagnostics report repeats both the
        // operation and the code.
        JSONObject error = answer(send(request("get-request-nokey1", "get", "nimbus.example"))).getJSONObject("error");
        assertEquals("NotFoundError", error.getString("name"));
        assertTrue(error.getString("message").endsWith("(PK-LOGIN-NO-MATCH)"));
        post("IdentAppBridge", "passkey-diagnostics");
        TextView report = (TextView) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertTrue(report.getText().toString().contains("Operation: get\nCode: PK-LOGIN-NO-MATCH"));
    }

    @Test
    public void invalidRequestsGetDataError() throws Exception {
        // Each entry breaks one rule: a short id, a different relying-party id, user verification
        // preferred instead of required, an added origin field, and an unknown operation.
        List<JSONObject> invalid = List.of(
            request("short", "get", "nimbus.example"),
            request("get-request-otherrp", "get", "portal.example"),
            request("get-request-weakuv1", "get", "nimbus.example").put("publicKey",
                request("x", "get", "nimbus.example").getJSONObject("publicKey").put("userVerification", "preferred")),
            request("get-request-origin1", "get", "nimbus.example").put("origin", "https://portal.example"),
            request("get-request-badop01", "sign", "nimbus.example"));
        for (JSONObject message : invalid) {
            // Read without idling, because invalid requests are answered at once.
            JSONObject reply = new JSONObject(send(message).messages.get(0));
            assertEquals(message.getString("id"), reply.getString("id"));
            assertEquals("DataError", reply.getJSONObject("error").getString("name"));
        }
        // Rejected requests never become the active one.
        assertNull(activity.bridge.activeRequest);
    }

    @Test
    public void oneOpenRequestAndCancelEndIt() throws Exception {
        Reply open = send(request("get-request-open01", "get", "nimbus.example"));
        // A second request while one is open is refused at once with InvalidStateError.
        JSONObject second = new JSONObject(send(request("get-request-open02", "get", "nimbus.example")).messages.get(0));
        assertEquals("InvalidStateError", second.getJSONObject("error").getString("name"));
        // A cancel for another id is dropped; the open id's cancel ends it and nothing is posted.
        send(new JSONObject().put("id", "get-request-open02").put("operation", "cancel"));
        assertEquals("get-request-open01", activity.bridge.activeRequestId);
        send(new JSONObject().put("id", "get-request-open01").put("operation", "cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        // Even after idling, the cancelled request gets no reply.
        assertTrue(open.messages.isEmpty());

        Reply reloaded = send(request("get-request-open03", "get", "nimbus.example"));
        // A page start during an open request ends it silently, just as a cancel does.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://portal.example/next", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reloaded.messages.isEmpty());
        assertNull(activity.bridge.activeRequest);
    }

    /** reportFailure's mapping of provider exceptions to DOM names, codes and masked detail. */
    @Test
    public void failureMappingAndMasking() throws Exception {
        // Cancelling a create maps to NotAllowedError with a setup code; get failures below carry
        // login codes.
        JSONObject cancelled = fail("create", new CreateCredentialCancellationException("closed"));
        assertEquals("NotAllowedError", cancelled.getString("name"));
        assertTrue(cancelled.getString("message").endsWith("(PK-SETUP-CANCELLED)"));

        // A DOM exception keeps its own DOM name.
        JSONObject dom = fail("get", new GetPublicKeyCredentialDomException(new SecurityError(), "rp mismatch"));
        assertEquals("SecurityError", dom.getString("name"));
        assertTrue(dom.getString("message").endsWith("(PK-LOGIN-DOM-SECURITY)"));

        // An unknown provider error becomes NotReadableError, and the stored detail replaces the
        // challenge value, the email address and the URL with bracketed placeholders.
        JSONObject unknown = fail("get", new GetCredentialUnknownException("challenge=abc123 for ada@mail.example at https://portal.example/x"));
        assertEquals("NotReadableError", unknown.getString("name"));
        String detail = PasskeyRequestHandler.lastFailureDetail;
        assertTrue(detail.contains("Code: PK-LOGIN-NATIVE-UNKNOWN"));
        assertTrue(detail.contains("[sensitive field] for [email] at [url]"));
        assertFalse(detail.contains("abc123"));

        // A callback for a request that is no longer the open one posts nothing.
        List<String> posted = new ArrayList<>();
        // A fresh signal that is not the active request makes this callback stale.
        PasskeyRequestHandler.reportFailure(activity.bridge, new CancellationSignal(), adapter(posted), "stale-request-0001", "get", new GetCredentialUnknownException());
        assertTrue(posted.isEmpty());
    }

    JSONObject fail(String operation, Exception error) throws Exception {
        // Installing the signal as the active request makes reportFailure treat this failure as
        // current.
        CancellationSignal signal = new CancellationSignal();
        activity.bridge.activeRequest = signal;
        List<String> posted = new ArrayList<>();
        PasskeyRequestHandler.reportFailure(activity.bridge, signal, adapter(posted), "failed-request-001", operation, error);
        // Only the first posted string is parsed, and it must exist.
        return new JSONObject(posted.get(0)).getJSONObject("error");
    }

    static JsReplyProxyAdapter adapter(List<String> posted) {
        // A dynamic proxy records the first argument of every call as a posted string and returns
        // null.
        return new JsReplyProxyAdapter((JsReplyProxyBoundaryInterface) Proxy.newProxyInstance(PasskeyTest.class.getClassLoader(),
            new Class<?>[] {JsReplyProxyBoundaryInterface.class}, (proxy, method, args) -> {
                posted.add((String) args[0]);
                return null;
            }));
    }
}
