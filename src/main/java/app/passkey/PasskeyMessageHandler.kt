/*
 * Routes several unrelated callbacks through one object, where the integer kind and the untyped
 * target choose what each method does. Its WebView message listener reads a page's post and
 * dispatches on the listener's kind. Kind 8 handles named app events such as diagnostics, settings
 * and update checks. Any other kind validates WebAuthn create, get and cancel requests, hands them
 * to the PasskeyRequestHandler and replies through a JsReplyProxyAdapter. accept() serializes the
 * stored request into a Parcel and transacts it on the client's binder; the companion picks a
 * credential provider by API level and device type, and the remaining methods forward menu,
 * fragment-result and profile-install callbacks to the target.
 */
package app.passkey

import inject.ValueSource

import app.proxy.UpdateVerifier
import app.update.ClickAction
import app.update.UpdateCheckTask
import app.callback.MessageListener
import app.update.UrlPolicy

import app.support.TaskCompletion

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.A_2
import androidx.fragment.app.x_2
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebSettingsCompat

import auth.AuthRequest
import backend.CreationContext
import binderutil.BinderCodec
import binding.AuthClient
import binding.AuthServiceProxy
import binding.BaseProxy
import binding.ClientSettings
import binding.ParcelCodec
import binding.TaskResultBinder
import credentials.FrameworkCredentialProvider
import holder.ValueHolder
import identity.IdentityRequest
import identityservice.IdentityCallback
import identityservice.IdentityClient
import identityservice.IdentityService
import identityservice.IdentityServiceProxy
import menu.MenuCallback
import menu.MenuModel
import menu.SubMenuModel
import parcelutil.MetadataFactory
import parcelutil.ParcelWriter
import ports.PortHandle
import profile.InstallDiagnostics
import provide.ContextProvider
import remote.ClientCall
import sessionclient.SessionClient
import sessionclient.SessionServiceProxy
import sessiondata.SessionRequest
import time.ClockSource
import toolbar.PresenterHost

import ink.ident.workspace.MainActivity

import java.lang.reflect.InvocationHandler
import java.nio.charset.StandardCharsets
import java.util.Collections

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface.WebMessagePayloadType
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.json.JSONException
import org.json.JSONObject

import kotlin.math.roundToInt

/**
 * Shared callback object; [kind] picks what get() and accept() do.
 */
open class PasskeyMessageHandler(@JvmField val kind: Int, @JvmField var target: Any?) :
    WebMessageListenerBoundaryInterface,
    ClientCall,
    ValueSource,
    androidx.activity.result.b,
    InstallDiagnostics,
    MenuCallback {

    /**
     * Builds a kind 3 handler whose target is the request, so accept() later sends it through the
     * kind 3 branch as an AuthRequest.
     */
    constructor(settings: ClientSettings, request: AuthRequest) : this(3, request)

    /**
     * Kind 11 with a null target takes the else branches; in accept() the null target is written
     * as the absent-request flag 0.
     */
    constructor() : this(11, null)

    /**
     * WebMessageListener: returns supported feature names.
     */
    override fun getSupportedFeatures(): Array<String> {
        // These names tell the WebView boundary which listener features this object implements;
        // the array-buffer one matches onPostMessage, which reads typed payloads when that feature
        // is supported.
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }
    companion object {
        /**
         * Picks the credential provider to use for the given request.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun selectCredentialProvider(handler: PasskeyMessageHandler, request: Any): CredentialProvider? {
            // A clear-restore request skips the device checks and goes straight to the providers
            // declared in the app's own manifest.
            if ("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL" == request) {
                return handler.queryProviderServices()
            }
            if (request is GetCredentialRequest) {
                // The options are walked but not inspected.
                for (option in request.credentialOptions) {
                }
            }
            // The target must be a Context here; any other target makes this cast throw
            // ClassCastException.
            val context = handler.target as Context
            // Television and automotive devices skip the framework path and use only the declared
            // providers.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
            ) {
                // On API 34 and above the platform provider is preferred; when it reports
                // unavailable, the declared providers are tried instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val frameworkProvider = FrameworkCredentialProvider(context)
                    return if (frameworkProvider.isAvailableOnDevice()) frameworkProvider else handler.queryProviderServices()
                }
                // On API 33 and below only the declared providers are considered.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                    return handler.queryProviderServices()
                }
                return null
            }
            return handler.queryProviderServices()
        }
    }


    /**
     * Handles a message posted by a page to this listener.
     */
    override fun onPostMessage(
        view: WebView,
        messageHandler: InvocationHandler,
        uri: Uri,
        isMainFrame: Boolean,
        replyHandler: InvocationHandler
    ) {
        // Unwrap the message port handlers
        val webMessageBoundaryInterface =
            UpdateVerifier.wrap(WebMessageBoundaryInterface::class.java, messageHandler) as WebMessageBoundaryInterface
        val ports = webMessageBoundaryInterface.ports
        val portHandles = arrayOfNulls<PortHandle>(ports.size)
        for (i in ports.indices) {
            val portHandler = ports[i]
            val portHandle = PortHandle(3)
            portHandle.port = UpdateVerifier.wrap(
                WebMessagePortBoundaryInterface::class.java,
                portHandler
            ) as WebMessagePortBoundaryInterface
            portHandles[i] = portHandle
        }
        // With the array-buffer feature, strings and array buffers each become a WebMessageCompat,
        // and any other payload type yields null, which ends handling at the null check; without
        // the feature only the string data field is read.
        val payload: WebMessageCompat? = if (ApiSupport.WEB_MESSAGE_ARRAY_BUFFER.isSupported()) {
            (UpdateVerifier.wrap(
                WebMessagePayloadBoundaryInterface::class.java,
                webMessageBoundaryInterface.messagePayload
            ) as WebMessagePayloadBoundaryInterface).let { payloadInterface ->
                when (payloadInterface.getType()) {
                    WebMessagePayloadType.TYPE_STRING -> WebMessageCompat(payloadInterface.getAsString())
                    WebMessagePayloadType.TYPE_ARRAY_BUFFER -> WebMessageCompat(payloadInterface.getAsArrayBuffer())
                    else -> null
                }
            }
        } else {
            WebMessageCompat(webMessageBoundaryInterface.data)
        }

        if (payload == null) {
            return
        }

        val jsReplyProxy = UpdateVerifier.wrap(
            JsReplyProxyBoundaryInterface::class.java,
            replyHandler
        ) as JsReplyProxyBoundaryInterface
        // getOrCreatePeer reuses the peer already stored on the reply proxy when one exists and
        // otherwise builds one with the lambda, so messages through the same proxy share one
        // adapter.
        val replyProxy = jsReplyProxy.getOrCreatePeer { JsReplyProxyAdapter(jsReplyProxy) } as JsReplyProxyAdapter

        // The target must be a MessageListener; its kind, not this object's kind, picks which
        // branch below handles the message.
        val listener = target as MessageListener
        when (listener.kind) {
            8 -> {
                // ── Messages from the app's own pages ──
                val activity = listener.target as MainActivity
                if (!isMainFrame) {
                    MainActivity.counter
                    return
                }
                // The post must come from the activity's own WebView, and a finishing or destroyed
                // activity must not open dialogs or start activities.
                if (view !== activity.webView || activity.isFinishing || activity.isDestroyed) return
                val eventUrl = uri.toString()
                // Only string payloads from URLs accepted by isTrustedExportUrl are acted on; the
                // string is compared with fixed event names, and an unknown name falls through to
                // the return with no effect.
                if (!UrlPolicy.isTrustedExportUrl(eventUrl) || payload.type != WebMessageCompat.TYPE_STRING) return
                val event = payload.data
                if ("open-ident-pay" == event) {
                    activity.loadPage("https://nimbus.example/onboard")
                } else if ("passkey-diagnostics" == event) {
                    // An exception from the package lookup, or a null package, gives the fallback
                    // text, so the dialog still opens.
                    val webViewVersion = try {
                        WebView.getCurrentWebViewPackage()?.let { pkg -> "${pkg.packageName} ${pkg.versionName}" }
                    } catch (ignored: Exception) { null } ?: "unreported"
                    // The report ends with PasskeyRequestHandler.lastFailureDetail as it stands
                    // when the dialog is built, not when it is copied.
                    val report = "Nimbus passkey diagnostics\n" +
                        "App: 1.0.5 (9, launcher)\n" +
                        "Android API: ${Build.VERSION.SDK_INT}\n" +
                        "WebView: $webViewVersion\n" +
                        "RP: nimbus.example\n" +
                        PasskeyRequestHandler.lastFailureDetail
                    val text = TextView(activity).apply {
                        setText("$report\n\nThis report stays on your device unless you copy and share it.")
                        setTextIsSelectable(true)
                        // Padding is 20 dp converted to pixels and rounded; for example a density
                        // of 2.75 gives 55 pixels on each side.
                        val padding = (activity.resources.displayMetrics.density * 20.0f).roundToInt()
                        setPadding(padding, padding, padding, padding)
                    }
                    // ClickAction is handed the same report string the dialog shows.
                    AlertDialog.Builder(activity)
                        .setTitle("Passkey diagnostics")
                        .setView(ScrollView(activity).apply { addView(text) })
                        .setPositiveButton("Copy report", ClickAction(activity, report, 1))
                        .setNegativeButton("Close", null)
                        .show()
                } else if ("passkey-settings" == event) {
                    // On API 34 and above the credential-provider settings screen is launched
                    // through an immutable PendingIntent's IntentSender with request code 63;
                    // success returns at once, while any exception falls through to the security
                    // settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        try {
                            val intent = Intent(Settings.ACTION_CREDENTIAL_PROVIDER).apply {
                                data = Uri.parse("package:${activity.packageName}")
                            }
                            val pendingIntent = PendingIntent.getActivity(
                                activity,
                                0,
                                intent,
                                PendingIntent.FLAG_IMMUTABLE
                            )
                            activity.startIntentSenderForResult(pendingIntent.intentSender, 63, null, 0, 0, 0)
                            return
                        } catch (ignored: Exception) {}
                    }
                    // If the security settings screen cannot be started either, a dialog tells the
                    // user where to pick a password manager instead.
                    try {
                        activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    } catch (e: Exception) {
                        AlertDialog.Builder(activity)
                            .setMessage("Open Android Settings and choose a password manager under Passwords, passkeys and accounts.")
                            .setPositiveButton("Close", null)
                            .show()
                    }
                } else if ("check-updates" == event) {
                    val updater = activity.installHelper
                    // Taps are ignored while a download or check is running. downloading is set
                    // before the task is queued, so a second tap cannot start another check.
                    if (!updater.downloading) {
                        // When the installer package matches the store package named here, no
                        // check is queued and the listener only receives the store message.
                        if ("com.android.vending" == updater.activity.packageManager
                                .getInstallerPackageName(updater.activity.packageName)
                        ) {
                            updater.statusListener.accept("Install updates from Google Play for this installation.")
                        } else {
                            updater.downloading = true
                            updater.statusListener.accept("Checking for a Nimbus update\u2026")
                            // UpdateCheckTask receives the updater and 0 and runs on
                            // updater.executor rather than inside this callback.
                            updater.executor.execute(UpdateCheckTask(updater, 0))
                        }
                    }
                } else if ("about-app" == event) {
                    AlertDialog.Builder(activity)
                        .setTitle("Nimbus")
                        .setMessage("Version 1.0.5 \u00b7 launcher")
                        .setPositiveButton("Close", null)
                        .show()
                }
                return
            }
            else -> {
                // ── WebAuthn passkey request/response relay ──
                val handler = listener.target as PasskeyRequestHandler
                // The relay requires the listener's target to be a PasskeyRequestHandler whose
                // activity is a MainActivity and whose webView is a WebView; otherwise a cast
                // throws.
                val activity: Activity = handler.activity as MainActivity
                val webView = handler.webView as WebView
                val requestUrl = uri.toString()
                // Starts empty so that an exception before the id is read posts its error with an
                // empty id.
                var requestIdForReject = ""
                // Before parsing, all of these must hold: the handler is not finished, the post
                // comes from the handler's own WebView and the main frame, the activity is alive,
                // both the posting URL and the page's current URL are trusted hosts, and the
                // payload is a string.
                if (handler.finished || view !== webView || !isMainFrame || activity.isFinishing || activity.isDestroyed || !UrlPolicy.isTrustedHost(requestUrl) || !UrlPolicy.isTrustedHost(webView.url) || payload.type != WebMessageCompat.TYPE_STRING) {
                    return
                }
                val messageJson = payload.data
                // This limit counts UTF-16 chars, while the byte check below counts UTF-8 bytes,
                // so 20000 two-byte characters pass here yet fail there at 40000 bytes.
                if (messageJson == null || messageJson.length > 32768) {
                    return
                }
                try {
                    val json = JSONObject(messageJson)
                    // getString throws JSONException when the key is missing or null, which sends
                    // the message to the catch block below.
                    val requestId = json.getString("id")
                    requestIdForReject = requestId
                    val op = json.getString("operation")
                    if ("cancel" == op) {
                        // A cancel applies only when its id equals handler.activeRequestId. A cancel for
                        // any other id is dropped without a reply.
                        if (requestIdForReject == handler.activeRequestId) handler.cancel()
                        return
                    }
                    val options = json.getJSONObject("publicKey")
                    // Create requests carry the relying-party id under rp.id and get requests
                    // under rpId; a missing key throws and is answered with DataError.
                    val rpId = if ("create" == op) options.getJSONObject("rp").getString("id") else options.getString("rpId")
                    val challenge = options.optString("challenge")
                    val optionBytes = messageJson.toByteArray(StandardCharsets.UTF_8)
                    // For create, userVerification is null when authenticatorSelection is absent;
                    // for get, optString yields an empty string when the key is missing. Either
                    // way, anything but "required" fails the check below.
                    val userVerification = if ("create" == op) options.optJSONObject("authenticatorSelection")?.optString("userVerification") else options.optString("userVerification")
                    // For example, an id of "abc" has 3 characters, fails the 16 to 80 pattern,
                    // and the thrown JSONException is answered with DataError carrying "abc". The
                    // rpId must equal the fixed relying-party id, the challenge must be 16 to 2048
                    // URL-safe characters, and neither object may carry an origin key.
                    if (!("create" == op || "get" == op) || !requestId.matches("[A-Za-z0-9_-]{16,80}".toRegex()) || "nimbus.example" != rpId || !challenge.matches("[A-Za-z0-9_-]{16,2048}".toRegex()) || optionBytes.isEmpty() || optionBytes.size > 32768 || !("required" == userVerification && !json.has("origin") && !options.has("origin"))) {
                        throw JSONException("Invalid native passkey request")
                    }
                    // Validation runs first, so a malformed second request gets DataError rather
                    // than InvalidStateError, while a well-formed one is refused without touching
                    // the open request.
                    if (handler.activeRequest != null) {
                        handler.postError(replyProxy, requestId, "InvalidStateError", "A passkey request is already open.")
                        return
                    }
                    // start receives the publicKey object re-serialized rather than the raw
                    // message text; an exception thrown inside start also lands in the catch
                    // below.
                    handler.start(replyProxy, op, requestId, options.toString())
                    return
                } catch (ignored: Exception) {
                    // If the failing id matches handler.activeRequestId, that pending request is cancelled
                    // before the error is posted.
                    if (requestIdForReject == handler.activeRequestId) handler.cancel()
                    // requestIdForReject is still empty when parsing failed before the id was
                    // read, and the error then carries that empty id.
                    handler.postError(replyProxy, requestIdForReject, "DataError", "Passkey options could not be confirmed. Start again from sign-in or Settings.")
                    return
                }
            }
        }
    }

    /**
     * Sends the stored request to the connected service.
     */
    override fun accept(client: Any?, completion: Any?) {
        when (this.kind) {
            2 -> {
                // taskCompletion is only wrapped in the IdentityCallback binder, not completed
                // here. The parcel holds the interface token, the callback, the request and fresh
                // metadata in that order, and is sent with code 6.
                val taskCompletion = completion as TaskCompletion
                val request = target as IdentityRequest
                val identityClient = client as IdentityClient
                val callback = IdentityCallback(taskCompletion, 0)
                val service = identityClient.q() as IdentityService
                val metadata = MetadataFactory.create()
                val proxy = service as IdentityServiceProxy
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                ParcelWriter.marker
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, metadata)
                proxy.transact(parcel, 6)
            }
            3 -> {
                val authClient = client as AuthClient
                val taskCompletion = completion as TaskCompletion
                // As with kind 2, taskCompletion is only wrapped in the callback binder. The
                // parcel comes from proxy.obtainData(), the binder precedes the AuthRequest, and
                // the call uses code 1.
                val callback = TaskResultBinder(taskCompletion)
                val proxy: BaseProxy = authClient.q() as AuthServiceProxy
                val request = target as AuthRequest
                val parcel = proxy.obtainData()
                ParcelCodec.marker
                parcel.writeStrongBinder(callback)
                ParcelCodec.writeParcelable(parcel, request)
                proxy.transact(parcel, 1)
            }
            else -> {
                // Covers every kind other than 2 and 3; the target may be null here.
                val sessionClient = client as SessionClient
                val taskCompletion = completion as TaskCompletion
                val proxy: BaseProxy = sessionClient.q() as SessionServiceProxy
                val request = target as SessionRequest?
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(proxy.descriptor)
                BinderCodec.marker
                // A leading int marks whether a request follows: 0 for a null target, or 1
                // followed by the request's own fields.
                if (request == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    request.writeToParcel(parcel, 0)
                }
                try {
                    // A one-way call has no reply parcel. The parcel is recycled even if transact
                    // throws.
                    proxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
                } finally {
                    parcel.recycle()
                }
                // Unlike kinds 2 and 3, completion is set right after the one-way send with a null
                // result; if transact throws, the exception leaves before this line and nothing is
                // set.
                taskCompletion.setResult(null)
            }
        }
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun handleBackPress(fragment: MenuModel): Boolean {
        val context = target as PresenterHost
        // Returns false when the fragment is the host's own menu. Any other fragment is cast to
        // SubMenuModel, which throws for other types, and handed to the host's callback, or false
        // when there is no callback.
        if (fragment !== context.menu) {
            val subMenu = fragment as SubMenuModel
            subMenu.item.javaClass
            context.javaClass
            val parentHost = context.callback
            if (parentHost != null) {
                return parentHost.handleBackPress(fragment)
            }
            return false
        }
        return false
    }

    override fun onFragmentPreFinish(fragment: MenuModel, closeAll: Boolean) {
        // A sub-menu closes its root menu, passing false, before the event is forwarded;
        // forwarding happens for every fragment when the host has a callback.
        if (fragment is SubMenuModel) {
            (fragment.parentMenu.rootMenu()).close(false)
        }
        val parentHost = (target as PresenterHost).callback
        if (parentHost != null) {
            parentHost.onFragmentPreFinish(fragment, closeAll)
        }
    }

    /**
     * The target must be an A_2. When C is empty, or c.c finds nothing for the removed entry's b
     * key, a warning is logged and nothing is delivered; otherwise o gets the entry's c and the
     * result's b and c.
     */
    override fun b(result: Any?) {
        val r = result as androidx.activity.result.a_2
        val a2Manager = target as A_2
        // pollFirst removes the entry, so each result consumes exactly one queued entry even when
        // delivery then fails.
        val poppedLaunchedFragment = a2Manager.C.pollFirst() as x_2?
        if (poppedLaunchedFragment == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this)
            return
        }
        val who = poppedLaunchedFragment.b
        val requestCode = poppedLaunchedFragment.c
        val fragmentByWho = a2Manager.c.c(who)
        if (fragmentByWho == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment $who")
            return
        }
        fragmentByWho.o(requestCode, r.b, r.c)
    }

    override fun onProfileResult(resultCode: Int, data: Any?) {
        // Unlisted codes, 9 among them, map to an empty string and are still logged and set on the
        // receiver.
        val str: String = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        val profileReceiver = target as ProfileInstallReceiver
        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for those codes
        // data must be a Throwable or null, or the cast throws.
        if (resultCode == 8 || resultCode == 7 || resultCode == 6) {
            Log.e("ProfileInstaller", str, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", str)
        }
        // Set for every code, after logging.
        profileReceiver.setResultCode(resultCode)
    }


    fun executePendingTransactions() {
        val host = target as androidx.fragment.app.o_2
        host.j.L()
    }

    override fun get(): Any? {
        when (this.kind) {
            // Kind 8 builds a CreationContext from the held Context and two ClockSource instances
            // made with 14 and 13.
            8 -> return CreationContext(
                (this.target as ValueHolder).value as Context,
                ClockSource(14),
                ClockSource(13)
            )
            else -> {
                // Other kinds return the package name of the Context from the target's provider; a
                // null name throws NullPointerException instead of returning null.
                val packageName = ((target as ContextProvider).get() as Context).packageName
                if (packageName == null) {
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }
        }
    }


    // ── Webauthn ──
    open fun enableWebauthn() {
        (target as WebSettingsBoundaryInterface).setWebauthnSupport(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP)
    }


    /**
     * Collects provider class names from the metadata of the app's own services; services without
     * metadata or without the key add nothing.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun queryProviderServices(): CredentialProvider? {
        val context = target as Context
        // Query installed providers via PackageManager
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA or PackageManager.GET_SERVICES
        )
        val classNames = mutableListOf<String>()
        val services = packageInfo.services
        if (services != null) {
            for (serviceInfo in services) {
                val metaData = serviceInfo.metaData
                if (metaData != null) {
                    val className = metaData.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")
                    if (className != null) {
                        classNames.add(className)
                    }
                }
            }
        }
        // If no providers found, use empty list or singleton
        val providerClassNames: List<String> = when (classNames.size) {
            0 -> emptyList()
            1 -> Collections.singletonList(classNames[0])
            else -> ArrayList(classNames)
        }
        // With no declared classes the result is null and nothing is loaded.
        if (providerClassNames.isEmpty()) return null
        var result: CredentialProvider? = null
        for (cls in providerClassNames) {
            try {
                // Each class is loaded by name and built with its Context constructor; a missing
                // class or constructor, a failed cast or any other Throwable skips that entry, as
                // does an unavailable provider. For example, [A unavailable, B available] returns
                // B, while [B available, C available] logs the message and returns null.
                val instance = Class.forName(cls).getConstructor(Context::class.java).newInstance(context)
                val provider = instance as CredentialProvider
                if (!provider.isAvailableOnDevice()) {
                    continue
                }
                if (result == null) {
                    result = provider
                    continue
                }
                Log.i("CredProviderFactory", "Only one active OEM CredentialProvider allowed")
            } catch (e: Throwable) {
                continue
            }
            // A second available provider makes the choice ambiguous.
            return null
        }
        // Reached when at most one listed provider was available; the result is null if none was.
        return result
    }
}
