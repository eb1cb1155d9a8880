// Stand-in for Firebase Authentication (com.google.firebase.auth), not served by the package registry: it
// signs in any credential (a phone code is "sent" at once) and hands an ID token naming it, such as
// "phone:+5574999999999" or "google:<the e-mail in the Google ID token>", which the stand-in content server's
// social_login accepts.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

open class AuthCredential internal constructor(internal val name: String)
class PhoneAuthCredential internal constructor(name: String) : AuthCredential(name)
class AuthResult internal constructor()
class GetTokenResult internal constructor(val token: String?)
class FirebaseUser internal constructor(private val name: String) {
    /**
     * Gives the credential's name as the token and ignores forceRefresh. Firebase instead returns
     * a signed JWT ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(name))
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forResult(AuthResult().also { currentUser = FirebaseUser(credential.name) })
    companion object {
        private val instances = mutableMapOf<String, FirebaseAuth>()
        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth() }
    }
}

object GoogleAuthProvider {
    /** Reads the account from the Google ID token's claims (its middle part). */
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google:" + JSONObject(String(Base64.decode(idToken.orEmpty().split(".")[1], Base64.URL_SAFE))).getString("email"))
}

class PhoneAuthOptions private constructor(internal val phone: String, internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {
    class Builder internal constructor() {
        private var phone = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(number: String) = apply { phone = number }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phone, callbacks!!)
    }
    companion object { @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder() }
}

object PhoneAuthProvider {
    class ForceResendingToken internal constructor()
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }
    @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
        // The verification id passed to onCodeSent is the phone number itself, whereas Firebase
        // gives an opaque id.
        Handler(Looper.getMainLooper()).post { options.callbacks.onCodeSent(options.phone, ForceResendingToken()) }
    }
    /**
     * The SMS code is ignored, so any code signs in. With Firebase, a wrong code makes
     * signInWithCredential fail.
     */
    @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential("phone:$verificationId")
}
