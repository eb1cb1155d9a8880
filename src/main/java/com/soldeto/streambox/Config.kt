package com.soldeto.streambox

import android.content.Context
import org.json.JSONObject

/** Settings shipped in assets/app_config.json ({"domain": ..., "key": ...}). */
object Config {
    fun read(context: Context): AppConfig {
        val o = JSONObject(context.assets.open("app_config.json").bufferedReader().use { it.readText() })
        return AppConfig(o.optString("domain"), o.optString("key"))
    }
}
