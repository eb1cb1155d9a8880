/*
 * Holds one catalogue entry read from a JSON object. from() uses org.json's opt getters, so
 * missing keys become 0 or an empty string, except ageRating, which falls back to "L".
 */
package com.soldeto.streambox

import org.json.JSONObject

data class MediaItemModel(
    val id: Long,
    val title: String,
    val poster: String,
    val access: String,
    val ageRating: String,
    val topRank: Int,
    val progress: Int
) {
    companion object {
        fun from(o: JSONObject): MediaItemModel {
            return MediaItemModel(
                id = o.optLong("id"),
                title = o.optString("title"),
                poster = o.optString("poster_url"),
                access = o.optString("access_level"),
                ageRating = o.optString("age_rating", "L"),
                topRank = o.optInt("top_rank"),
                progress = o.optInt("progress")
            )
        }
    }
}
