package com.soldeto.streambox

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** What brand.php enables; everything is on until a brand has been saved. */
object AppModuleFlags {
    private fun prefs(c: Context) = c.getSharedPreferences("streambox_modules", Context.MODE_PRIVATE)

    fun save(c: Context, brand: JSONObject) {
        val e = prefs(c).edit().clear()
        brand.optJSONObject("modules")?.let { m -> m.keys().forEach { e.putBoolean("module_$it", m.optBoolean(it, true)) } }
        brand.optJSONArray("tabs")?.let { e.putString("tabs", it.toString()) }
        e.putString("nav_style", brand.cleanString("nav_style")).putBoolean("more_button", brand.optBoolean("more_button", true)).apply()
    }

    fun enabled(c: Context, name: String) = prefs(c).getBoolean("module_$name", true)
    fun navStyle(c: Context) = prefs(c).getString("nav_style", "").orEmpty()
    fun moreButton(c: Context) = prefs(c).getBoolean("more_button", true)

    fun tabEnabled(c: Context, index: Int): Boolean {
        val tabs = JSONArray(prefs(c).getString("tabs", null) ?: return true)
        return (0 until tabs.length()).any { tabs.optInt(it, -1) == index }
    }
}
