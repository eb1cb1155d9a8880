/*
 * Signs a user in with Google or with a phone number and SMS code on a Firebase app built at
 * runtime from a JSON config, then trades the Firebase ID token for a session from the app's own
 * server. Both google and phone get their FirebaseAuth from firebase, sign in with a provider
 * credential, and pass control to exchange. exchange posts a fresh ID token with device details,
 * stores the returned session token, syncs push and opens ProfilesActivity. Each failure along the
 * way ends in a long toast, not an exception to the caller.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

object SocialAuth {
    // Reutiliza o app Firebase nomeado ou o cria com a configuração do painel.
    private fun firebase(activity: LoginActivity, config: org.json.JSONObject): FirebaseAuth {
        // optString gives back an empty value for a missing key, so the check below rejects a
        // missing key and a blank value alike.
        val projectId = config.optString("project_id")
        val applicationId = config.optString("app_id")
        val apiKey = config.optString("api_key")
        if (projectId.isBlank() || applicationId.isBlank() || apiKey.isBlank()) {
            throw IllegalArgumentException("Configure ID do projeto, Android App ID e API Key no painel.")
        }
        // getInstance throws IllegalStateException only when no app with this name exists yet, so
        // initializeApp runs on the first call, and the options from that call stay in use for
        // later calls.
        val app = try {
            FirebaseApp.getInstance("minha_tela_login")
        } catch (_: IllegalStateException) {
            FirebaseApp.initializeApp(activity.applicationContext, FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .build(), "minha_tela_login") ?: throw IllegalStateException("Firebase indisponível")
        }
        // This FirebaseAuth belongs to the named app, not to the default Firebase app.
        return FirebaseAuth.getInstance(app)
    }

    /**
     * Runs only after signInWithCredential has succeeded, so auth is expected to hold a signed-in
     * user.
     */
    internal fun exchange(activity: LoginActivity, auth: FirebaseAuth) {
        val user = auth.currentUser ?: return toast(activity, "Autenticação não concluída.")
        // Passing true forces Firebase to issue a fresh ID token instead of reusing a cached one.
        // Tying the listener to the activity stops it from being called after the activity stops.
        user.getIdToken(true).addOnCompleteListener(activity) { task ->
            if (!task.isSuccessful) return@addOnCompleteListener toast(activity, "Falha ao obter token seguro.")
            val idToken = task.result?.token.orEmpty()
            if (idToken.isBlank()) return@addOnCompleteListener toast(activity, "Token vazio.")
            // The first lambda posts the request, the second receives the JSON reply, and the
            // third receives the failure, whose message is shown.
            Async.run(activity, {
                Api.post(activity, "/api/mobile/social_login.php", org.json.JSONObject()
                    .put("id_token", idToken)
                    .put("device_id", Device.id(activity))
                    .put("device_name", Device.displayName())
                    .put("device_type", Device.deviceType()))
            }, { response ->
                val token = response.optString("token")
                // A reply without a non-blank "token" counts as a failure, and no session is
                // stored.
                if (token.isBlank()) return@run toast(activity, "Servidor não devolveu sessão.")
                // The session is saved before the push sync and the screen change. finish removes
                // the login screen, so Back does not return to it.
                Session.setToken(activity, token)
                PushManager.syncToken(activity)
                activity.startActivity(Intent(activity, ProfilesActivity::class.java))
                activity.finish()
            }, { toast(activity, it.message ?: "Falha ao acessar a conta.") })
        }
    }

    fun google(activity: LoginActivity, config: org.json.JSONObject) {
        val clientId = config.optString("web_client_id")
        // Checked before firebase, so a missing client ID produces a toast without creating the
        // Firebase app.
        if (clientId.isBlank()) return toast(activity, "Configure o OAuth Web Client ID no painel.")
        try {
            val auth = firebase(activity, config)
            // With account filtering and auto-select both off, every Google account on the device
            // is listed and the user always picks one.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(clientId)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            // getCredential suspends, so it runs in the activity's lifecycleScope, which cancels
            // it if the activity is destroyed.
            activity.lifecycleScope.launch {
                try {
                    val manager = CredentialManager.create(activity)
                    val result = manager.getCredential(activity, request)
                    val credential = result.credential
                    // Only a Google ID token credential is accepted. Any other credential type
                    // gets the "could not read" toast.
                    if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        val google = GoogleIdTokenCredential.createFrom(credential.data)
                        // The null second argument means no access token is passed, only the
                        // Google ID token.
                        val firebaseCredential = GoogleAuthProvider.getCredential(google.idToken, null)
                        auth.signInWithCredential(firebaseCredential).addOnCompleteListener(activity) { task ->
                            if (task.isSuccessful) exchange(activity, auth)
                            else toast(activity, task.exception?.localizedMessage ?: "Falha no login Google.")
                        }
                    } else toast(activity, "Não foi possível ler a conta Google.")
                } catch (e: Exception) {
                    // Credential Manager errors, such as the user closing the picker, end up here
                    // as a toast.
                    toast(activity, e.localizedMessage ?: "Login Google indisponível.")
                }
            }
        } catch (e: Exception) {
            // Catches the config and initialization errors from firebase, so a message like the
            // missing-fields one is shown as it is.
            toast(activity, e.message ?: "Configure o Firebase primeiro.")
        }
    }

    fun phone(activity: LoginActivity, config: org.json.JSONObject) {
        val auth: FirebaseAuth
        // Firebase is set up before the dialog, so a bad config is reported before the user is
        // asked for a number.
        try { auth = firebase(activity, config) } catch (e: Exception) {
            return toast(activity, e.message ?: "Firebase não configurado.")
        }
        val input = android.widget.EditText(activity)
        input.hint = "+55 74 99999-9999"
        input.inputType = android.text.InputType.TYPE_CLASS_PHONE
        input.setPadding(activity.dp(20), activity.dp(15), activity.dp(20), activity.dp(15))
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Entrar com telefone")
            .setMessage("Digite seu número com DDI e DDD. Você receberá um código por SMS.")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Enviar código") { _, _ ->
                val number = input.text.toString().filter { it.isDigit() || it == '+' }
                // The number must start with '+' and a nonzero digit, followed by 6 to 14 more
                // digits, for 7 to 15 digits in all. The 13-digit example passes, while the same
                // digits without '+' fail.
                if (!number.matches(Regex("^\\+[1-9][0-9]{6,14}$"))) return@setPositiveButton toast(activity, "Use o formato +5574999999999.")
                val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Called when Firebase verifies the number without a typed code, which skips
                    // the code dialog.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) = signInPhone(activity, auth, credential)
                    override fun onVerificationFailed(e: FirebaseException) { toast(activity, e.localizedMessage ?: "Não foi possível verificar este telefone.") }
                    // The code dialog captures verificationId, so the code the user types is
                    // paired with this verification request.
                    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                        val codeInput = android.widget.EditText(activity)
                        codeInput.hint = "Código de 6 dígitos"
                        codeInput.inputType = android.text.InputType.TYPE_CLASS_NUMBER
                        codeInput.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16))
                        androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setTitle("Verificar telefone")
                            .setMessage("Digite o código recebido por SMS.")
                            .setView(codeInput)
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Confirmar") { _, _ ->
                                val code = codeInput.text.toString().trim()
                                // Only lengths 6 to 8 are accepted here. A wrong code of that
                                // length is rejected by Firebase and reported through signInPhone.
                                if (code.length !in 6..8) return@setPositiveButton toast(activity, "Código inválido.")
                                signInPhone(activity, auth, PhoneAuthProvider.getCredential(verificationId, code))
                            }
                            .show()
                    }
                }
                // The 60-second timeout limits how long Firebase waits to read the SMS
                // automatically. setActivity gives the verification flow an activity to work with.
                val options = PhoneAuthOptions.newBuilder(auth)
                    .setPhoneNumber(number)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(activity)
                    .setCallbacks(callbacks)
                    .build()
                // Returns at once. Results arrive only through the callbacks above.
                PhoneAuthProvider.verifyPhoneNumber(options)
            }
            .show()
    }

    /**
     * Used by both the automatic verification path and the typed-code path.
     */
    internal fun signInPhone(activity: LoginActivity, auth: FirebaseAuth, credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential).addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) exchange(activity, auth)
            else toast(activity, task.exception?.localizedMessage ?: "Código inválido ou expirado.")
        }
    }

    /**
     * Takes any Activity, so it is not limited to the login screen.
     */
    internal fun toast(activity: Activity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
}
