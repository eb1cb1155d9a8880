// Stand-in for the device's Google account picker, the credential provider that Google Play services gives
// the framework's CredentialManager on a real TV; there is none here (Robolectric has no shadow of that
// service, and no Play services). This Robolectric shadow of android.credentials.CredentialManager, listed in
// src/test/resources/robolectric.properties, answers a Google ID token request (GetGoogleIdOption) for the one
// Google account of this device: an unsigned token naming the account and the requested server client id,
// wrapped by the real googleid library.
package com.soldeto.streambox.stub

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleAccountPicker {
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        // A request without a Google ID option throws NoSuchElementException here, while the
        // framework reports errors through the callback. The cancellation signal is ignored.
        val option = request.credentialOptions.first { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val clientId = GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("sub", ACCOUNT.hashCode().toString())
            .put("email", ACCOUNT).put("name", NAME)
        val token = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString())
            .joinToString(".", postfix = ".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val google = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).setDisplayName(NAME).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }
}

private const val ACCOUNT = "conta.google@streambox.test"
private const val NAME = "Conta Google"
