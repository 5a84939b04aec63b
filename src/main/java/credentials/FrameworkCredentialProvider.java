/*
 * Adapts androidx's CredentialProviderFrameworkImpl to the CredentialProvider interface by
 * forwarding every call, with its arguments unchanged, to one impl built from the constructor's
 * Context. Requests, cancellation signals and executors pass through untouched, and results come
 * back only through the callback that the caller supplies.
 */
package credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFrameworkImpl;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

/**
 * The platform's credential manager (API 34+), through androidx's framework provider, which
 * Kotlin code cannot name.
 */
public final class FrameworkCredentialProvider implements CredentialProvider {
    public final CredentialProviderFrameworkImpl impl;

    public FrameworkCredentialProvider(Context context) {
        // One impl per instance; every later call on this object goes to it.
        impl = new CredentialProviderFrameworkImpl(context);
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Returns the impl's own availability answer, which callers can check before asking to
        // create or get a credential.
        return impl.isAvailableOnDevice();
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
        CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        impl.onCreateCredential(context, request, signal, executor, callback);
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        impl.onGetCredential(context, request, signal, executor, callback);
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
        CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Clearing takes no Context, matching the interface, and uses the same impl as the other
        // calls.
        impl.onClearCredential(request, signal, executor, callback);
    }
}
