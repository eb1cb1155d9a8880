/*
 * Supplies identity details sent for this device: a stable id, a readable name built from
 * manufacturer and model, and a fixed device type.
 */
package com.soldeto.streambox

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.util.UUID

object Device {
    // Uses ANDROID_ID when available, otherwise a random id persisted in preferences.
    fun id(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        if (androidId.isNotBlank()) return androidId
        val prefs = context.getSharedPreferences("streambox_device", Context.MODE_PRIVATE)
        // The random id is created once and saved, so later calls return the same value until the
        // app's preferences are cleared.
        return prefs.getString("id", null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }

    fun displayName(): String {
        // `distinct` stops a model that equals the manufacturer from being written twice. The
        // result is capped at 100 characters, and an empty result falls back to "Android".
        val name = listOf(Build.MANUFACTURER, Build.MODEL)
            .mapNotNull { it?.trim()?.takeIf { value -> value.isNotEmpty() } }
            .distinct()
            .joinToString(" ")
            .take(100)
        return name.ifEmpty { "Android" }
    }

    fun deviceType(): String = "tv"
}
