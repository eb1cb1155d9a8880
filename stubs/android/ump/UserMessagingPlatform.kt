// Stand-in for Google's User Messaging Platform (com.google.android.ump), not served by the package registry:
// consent always allows ads and no privacy options form is required.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError private constructor()
class ConsentRequestParameters private constructor() { class Builder { fun build() = ConsentRequestParameters() } }

interface ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
    fun canRequestAds(): Boolean
    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener)
}

fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

object UserMessagingPlatform {
    private val consent = object : ConsentInformation {
        override val privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
        // Always true in this stub, whereas the real SDK answers from the stored consent status.
        override fun canRequestAds() = true
        // Calls success at once and never failure, ignoring its arguments, whereas the real SDK
        // updates asynchronously.
        override fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters, success: ConsentInformation.OnConsentInfoUpdateSuccessListener, failure: ConsentInformation.OnConsentInfoUpdateFailureListener) =
            success.onConsentInfoUpdateSuccess()
    }
    @JvmStatic fun getConsentInformation(context: Context): ConsentInformation = consent
    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) = listener.onConsentFormDismissed(null)
    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) = listener.onConsentFormDismissed(null)
}
