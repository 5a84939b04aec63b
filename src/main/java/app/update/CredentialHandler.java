/*
 * Turns Credential Manager callbacks into passkey replies, and separately serves as a provider
 * that builds a CredentialRequestHandler. With kind 0 a create result posts its registration JSON,
 * and any other kind treats the result as a get and posts its authentication JSON. A wrong
 * response type or an error goes to PasskeyRequestHandler.reportFailure with the same handler,
 * signal, bridge, request id and operation. The second constructor sets kind to 2 and stores
 * providers in the same five Object fields, which only get() reads.
 */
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

public final class CredentialHandler implements CredentialManagerCallback, ResultListener {

    /**
     * The fields are typed Object because what they hold depends on the constructor (passkey state
     * or providers), and each method casts them back.
     */
    public final Object owner;
    public final Object signal;
    public final Object bridge;
    public final Object requestId;
    public final Object operation;

    /**
     * 0 selects the create-credential path, any other value the get path; the provider constructor
     * uses 2.
     */
    public final int kind;

    public CredentialHandler(PasskeyRequestHandler handler, CancellationSignal signal, JsReplyProxyAdapter bridge, String requestId, String operation, int kind) {
        
        this.kind = kind;
        this.owner = handler;
        this.signal = signal;
        this.bridge = bridge;
        this.requestId = requestId;
        this.operation = operation;

    }

    /**
     * Field names do not describe contents here: signal holds provider1, requestId the lazy
     * provider, and owner provider4.
     */
    public CredentialHandler(Provider provider1, Provider provider2, LazyProvider lazyProvider, Provider provider3, Provider provider4) {

        kind = 2;

        this.signal = provider1;
        this.bridge = provider2;
        this.requestId = lazyProvider;
        this.operation = provider3;
        this.owner = provider4;

    }

    @Override
    public void onResult(Object response){
        
        // kind must match the request that was started, or the cast of the response throws
        // ClassCastException.
        switch(kind) {


            case 0 : 

                CreateCredentialResponse createResponse = (CreateCredentialResponse)response;

                // Only a public-key response carries registration JSON; any other create response
                // is reported as a failure with the stored operation.
                if( createResponse instanceof CreatePublicKeyCredentialResponse )
                {
                    PasskeyRequestHandler.postCredential((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, ((CreatePublicKeyCredentialResponse)createResponse).getRegistrationResponseJson());
                }
                else
                {
                    PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, (String)operation, new IllegalStateException( "Unexpected credential response type" ) );
                }

                break;


            default : 


                GetCredentialResponse getResponse = (GetCredentialResponse)response;

                final Object credential = getResponse.getCredential();
                // A get can return other credential kinds, such as passwords, and these are
                // reported as failures rather than posted.
                if( credential instanceof PublicKeyCredential )
                {
                    PasskeyRequestHandler.postCredential((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, ((PublicKeyCredential)credential).getAuthenticationResponseJson());
                }
                else
                {
                    PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, (String)operation, new IllegalStateException( "Unexpected credential response type" ) );
                }

                break;

        }

    }

    @Override
    public void onError(Object error){

        // The error is cast to the exception type of the matching request, so a mismatched kind
        // throws here as well.
        switch(kind) {


            case 0 : 

               PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, (String)operation, (CreateCredentialException)error);

               break;

            default : 

                 PasskeyRequestHandler.reportFailure((PasskeyRequestHandler)owner, (CancellationSignal)signal, (JsReplyProxyAdapter)bridge, (String)requestId, (String)operation, (GetCredentialException)error);

                 break;


        }

    }

 
    /**
     * Meant only for objects from the provider constructor; on a passkey handler the Provider
     * casts throw.
     */
    @Override
    public Object get() {

        // Every dependency is still requested, but the handler is built without them.
        ((Provider)signal).get();
        ((Provider)bridge).get();
        ((LazyProvider)requestId).get();
        ((Provider)operation).get();
        ((Provider)owner).get();
        return new CredentialRequestHandler();

    }

}
