// Stand-in for the device's system credential service: a Robolectric shadow of
// android.credentials.CredentialManager that acts as the passkey provider, because no real
// credential provider exists on this machine. Keys are made per request (P-256) and kept in memory.
package host;

import android.content.Context;
import android.credentials.*;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialService {
  private static final class Passkey {
    final String id; final KeyPair keys; final String userId; int counter;
    Passkey(String id, KeyPair keys, String userId) { this.id = id; this.keys = keys; this.userId = userId; }
  }

  // Application -> (rpId -> passkey). Each Robolectric test gets a new Application, so tests start empty
  // even though Robolectric only calls @Resetter for shadows listed in a generated ShadowProvider.
  private static final Map<Object, Map<String, Passkey>> STORE = new WeakHashMap<>();

  @Resetter
  public static void reset() { synchronized (STORE) { STORE.clear(); } }

  // The system's sheet answers later, on the main thread; a signal cancelled by then answers cancelled.
  @Implementation
  protected void createCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    // The platform CredentialManager hands the request to the system, which shows its own sheet
    // and lets an installed provider answer. Here the answer is built in this process on a later
    // turn of the main looper with no prompt, so the callback only runs once that looper is idled.
    new Handler(Looper.getMainLooper()).post(() -> create(context, request, cancellationSignal, executor, callback));
  }

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    new Handler(Looper.getMainLooper()).post(() -> get(context, request, cancellationSignal, executor, callback));
  }

  private static void create(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
      fail(executor, callback, new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "user canceled"));
      return;
    }
    String json = request.getCredentialData().getString(CreatePublicKeyCredentialRequest.BUNDLE_KEY_REQUEST_JSON);
    if (json == null) {
      fail(executor, callback, new CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "passkeys only"));
      return;
    }
    try {
      JSONObject options = new JSONObject(json);
      String rpId = options.getJSONObject("rp").getString("id");
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      // A P-256 key is always made, whatever algorithms the request lists, where a provider would
      // choose among them. The new key also replaces any passkey already held for the same rpId.
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      byte[] rawId = new byte[16];
      new SecureRandom().nextBytes(rawId);
      Passkey key = new Passkey(b64(rawId), generator.generateKeyPair(), options.getJSONObject("user").getString("id"));
      synchronized (STORE) { passkeys(context).put(rpId, key); }
      JSONObject response = new JSONObject()
          .put("clientDataJSON", b64(clientData("webauthn.create", options.getString("challenge"), rpId)))
          .put("publicKey", b64(key.keys.getPublic().getEncoded()))
          .put("publicKeyAlgorithm", -7)
          .put("transports", new JSONArray().put("internal"));
      // androidx builds the Bundle it will read back (BUNDLE_KEY_REGISTRATION_RESPONSE_JSON).
      CreatePublicKeyCredentialResponse answer = new CreatePublicKeyCredentialResponse(credentialJson(key.id, response).toString());
      CreateCredentialResponse result = new CreateCredentialResponse(answer.getData());
      executor.execute(() -> callback.onResult(result));
    } catch (Exception e) {
      fail(executor, callback, new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, "bad request: " + e));
    }
  }

  private static void get(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
      fail(executor, callback, new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "user canceled"));
      return;
    }
    try {
      String json = null;
      for (CredentialOption option : request.getCredentialOptions()) {
        if (json == null) json = option.getCredentialRetrievalData().getString(GetPublicKeyCredentialOption.BUNDLE_KEY_REQUEST_JSON);
      }
      JSONObject options = new JSONObject(json == null ? "{}" : json);
      String rpId = options.optString("rpId");
      Passkey key;
      synchronized (STORE) { key = passkeys(context).get(rpId); }
      JSONArray allowed = options.optJSONArray("allowCredentials");
      boolean listed = allowed == null || allowed.length() == 0; // else only a listed credential id may answer
      for (int i = 0; key != null && !listed && i < allowed.length(); i++) {
        listed = key.id.equals(allowed.getJSONObject(i).optString("id").replace("=", ""));
      }
      if (key == null || !listed) {
        fail(executor, callback, new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey for " + rpId));
        return;
      }
      int counter;
      synchronized (STORE) { counter = ++key.counter; }
      byte[] clientData = clientData("webauthn.get", options.getString("challenge"), rpId);
      // authenticatorData = SHA-256(rpId) || flags UP|UV || signature counter
      byte[] authData = ByteBuffer.allocate(37).put(sha256(rpId.getBytes(StandardCharsets.UTF_8)))
          .put((byte) 0x05).putInt(counter).array();
      Signature signer = Signature.getInstance("SHA256withECDSA"); // ES256, DER-encoded as WebAuthn expects
      signer.initSign(key.keys.getPrivate());
      signer.update(authData);
      signer.update(sha256(clientData));
      JSONObject response = new JSONObject()
          .put("clientDataJSON", b64(clientData))
          .put("authenticatorData", b64(authData))
          .put("signature", b64(signer.sign()))
          .put("userHandle", key.userId);
      // androidx builds the Bundle it will read back (BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON).
      PublicKeyCredential passkey = new PublicKeyCredential(credentialJson(key.id, response).toString());
      GetCredentialResponse result = new GetCredentialResponse(new Credential(passkey.getType(), passkey.getData()));
      executor.execute(() -> callback.onResult(result));
    } catch (Exception e) {
      fail(executor, callback, new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, "bad request: " + e));
    }
  }

  private static Map<String, Passkey> passkeys(Context context) {
    Context app = context.getApplicationContext();
    return STORE.computeIfAbsent(app != null ? app : context, k -> new HashMap<>());
  }

  private static JSONObject credentialJson(String id, JSONObject response) throws Exception {
    return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
        .put("authenticatorAttachment", "platform").put("response", response)
        .put("clientExtensionResults", new JSONObject());
  }

  private static byte[] clientData(String type, String challenge, String rpId) {
    String json = "{\"type\":" + JSONObject.quote(type) + ",\"challenge\":" + JSONObject.quote(challenge)
        + ",\"origin\":" + JSONObject.quote("https://" + rpId).replace("\\/", "/") + "}";
    return json.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

  private static String b64(byte[] data) { return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }

  private static <R, E extends Throwable> void fail(Executor executor, OutcomeReceiver<R, E> callback, E error) {
    executor.execute(() -> callback.onError(error));
  }
}
