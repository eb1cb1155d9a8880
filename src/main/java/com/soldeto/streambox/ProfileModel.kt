/*
 * Builds an immutable profile record from a JSON object through the companion's from factory,
 * falling back to defaults when keys are missing.
 */
package com.soldeto.streambox

import org.json.JSONObject

data class ProfileModel(
    val id: Long,
    val name: String,
    val avatar: String,
    val avatarUrl: String,
    val kids: Boolean,
    val ageLimit: Int,
    val adultAllowed: Boolean,
    val pinRequired: Boolean
) {
    companion object {
        // Flags may arrive either as 1/0 or as true/false.
        fun from(o: JSONObject): ProfileModel {
            val id = o.optLong("id")
            val name = o.optString("name")
            val avatar = o.optString("avatar")
            val avatarUrl = o.optString("avatar_url")
            // Either check alone misses the other encoding, so they are OR-ed; a missing key fails
            // both and yields false, as with the two flags below.
            val kids = (o.optInt("kids") == 1) || o.optBoolean("kids")
            // A missing age_limit becomes 18.
            val ageLimit = o.optInt("age_limit", 18)
            val adultAllowed = (o.optInt("adult_allowed") == 1) || o.optBoolean("adult_allowed")
            val pinRequired = (o.optInt("pin_required") == 1) || o.optBoolean("pin_required")
            return ProfileModel(id, name, avatar, avatarUrl, kids, ageLimit, adultAllowed, pinRequired)
        }
    }
}
