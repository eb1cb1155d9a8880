/*
 * Describes one promotional banner and builds it from a JSON object whose snake_case keys feed the
 * constructor in positional order.
 */
package com.soldeto.streambox

import org.json.JSONObject

data class BannerModel(
    val id: Long,
    val title: String,
    val subtitle: String,
    val image: String,
    val mobileImage: String,
    val badge: String,
    val kind: String,
    val linkType: String,
    val mediaId: Long,
    val planId: Long,
    val externalUrl: String,
    val buttonText: String,
    val doramaId: Long = 0,
    val logo: String = "",
) {
    companion object {
        /**
         * optLong and optString do not throw on a missing key: absent numbers become 0 and absent
         * strings become empty, so a banner without media_id gets mediaId 0. The image,
         * mobileImage and logo fields read the keys ending in _url.
         */
        fun from(o: JSONObject): BannerModel = BannerModel(
            o.optLong("id"),
            o.optString("title"),
            o.optString("subtitle"),
            o.optString("image_url"),
            o.optString("mobile_image_url"),
            o.optString("badge"),
            o.optString("kind"),
            o.optString("link_type"),
            o.optLong("media_id"),
            o.optLong("plan_id"),
            o.optString("external_url"),
            o.optString("button_text"),
            o.optLong("dorama_id"),
            o.optString("logo_url"),
        )
    }
}
