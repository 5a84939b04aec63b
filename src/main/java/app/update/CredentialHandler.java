package app.update;

import android.os.CancellationSignal;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import app.factory.Provider;
import app.handler.CredentialRequestHandler;
import app.lazy.LazyProvider;
import app.passkey.PasskeyRequestHandler;
import app.passkey.JsReplyProxyAdapter;
import app.result.ResultListener;

/**
 * Behaviour depends on kind: 0 handles create results, other values from the first constructor
 * handle get results, and 2 acts as a provider. Fields are Object because their meaning follows
 * kind.
 */
public final class CredentialHandler implements CredentialManagerCallback, ResultListener {

    public final Object owner;
    public final Object signal;
    public final Object callback;
    public final Object origin;
    public final Object label;

    public final int kind;

    public CredentialHandler(PasskeyRequestHandler handler, android.os.CancellationSignal signal, JsReplyProxyAdapter request,String origin,String label, int kind) {
        
        this.kind = kind;
        this.owner = handler;
        this.signal = signal;
        this.callback = request;
        this.origin = origin;
        this.label = label;

    }

    /**
     * Here the fields hold providers, not request data; onResult and onError must not be called on
     * such an instance, since their casts would fail.
     */
    public CredentialHandler(Provider provider1, Provider provider2, LazyProvider lazyProvider, Provider provider3, Provider provider4) {

        kind = 2;

        this.signal = (Object) provider1;
        this.callback = (Object) provider2;
        this.origin = (Object) lazyProvider;
        this.label = (Object) provider3;
        this.owner = (Object) provider4;

    }

    @Override
    public void onResult(Object response){
        
        switch(kind) {


            case 0 : 

                CreateCredentialResponse creResponse = (CreateCredentialResponse)response;

                // Any create response other than a public-key one is reported as a failure instead
                // of posted.
                if( creResponse instanceof CreatePublicKeyCredentialResponse )
                {
                    PasskeyRequestHandler.postCredential((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)((CreatePublicKeyCredentialResponse)creResponse).getRegistrationResponseJson());
                }
                else
                {
                    PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)label, new IllegalStateException( "Unexpected credential response type" ) );
                }

                break;


            default : 


                // Every kind except 0 lands here, so the response must be a GetCredentialResponse
                // or the cast throws.
                GetCredentialResponse getResponse = (GetCredentialResponse)response;

                final Object credential = getResponse.getCredential();
                if( credential instanceof PublicKeyCredential )
                {
                    PasskeyRequestHandler.postCredential((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)((PublicKeyCredential)credential).getAuthenticationResponseJson());
                }
                else
                {
                    PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)label, new IllegalStateException( "Unexpected credential response type" ) );
                }

                break;

        }

    }

    @Override
    public void onError(Object error){

        switch(kind) {


            case 0 : 

               // The error cast follows kind: a CreateCredentialException for 0, a
               // GetCredentialException otherwise.
               PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)label, (CreateCredentialException)error);

               break;

            default : 

                 PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)callback, (String)origin, (String)label, (GetCredentialException)error);

                 break;


        }

    }

 
    /**
     * Valid only for kind 2; on other instances the fields are not providers and these casts
     * throw.
     */
    @Override
    public Object get() {

        // Every dependency is still requested, but the handler is built without them.
        ((Provider)signal).get();
        ((Provider)callback).get();
        ((LazyProvider)origin).get();
        ((Provider)label).get();
        ((Provider)owner).get();
        // Each call returns a new handler.
        return new CredentialRequestHandler();

    }

}
