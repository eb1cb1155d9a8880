/*
 * Holds one channel's fields as an immutable value, filled from a JSON object through from;
 * ChannelAdapter reads it when binding cards.
 */
package com.soldeto.streambox

import org.json.JSONObject

data class ChannelModel(
    val id: Long,
    val name: String,
    val logo: String,
    val category: String,
    val access: String,
    val canPlay: Boolean,
    val ageRating: String
) {
    companion object {
        /**
         * Missing keys yield 0, an empty string or false rather than throwing, while ageRating
         * falls back to "L".
         */
        fun from(o: JSONObject): ChannelModel {
            return ChannelModel(
                id = o.optLong("id"),
                name = o.optString("name"),
                logo = o.optString("logo_url"),
                category = o.optString("category"),
                access = o.optString("access_level"),
                canPlay = o.optBoolean("can_play"),
                ageRating = o.optString("age_rating", "L")
            )
        }
    }
}
