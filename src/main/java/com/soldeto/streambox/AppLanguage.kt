/*
 * Stores and applies the app's interface language, limited to five fixed tags, through AppCompat
 * per-app locales plus a private preference copy. selected reads the current choice, choose saves
 * and applies a new one, restore reapplies the saved tag below API 33, and showPicker offers the
 * list in a dialog.
 */
package com.soldeto.streambox

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLanguage {
    // Preferências onde o idioma escolhido é salvo; pt-BR é o padrão.
    private const val PREF = "minha_tela_language"
    private const val KEY = "locale"

    /**
     * tags and nativeNames match by position; showPicker relies on this to turn a dialog row into
     * a tag.
     */
    val tags = listOf("pt-BR", "en", "fr", "es-PY", "ko")
    val nativeNames = arrayOf("Português (Brasil)", "English", "Français", "Español (Paraguay)", "한국어")

    fun selected(context: Context): String {
        // The system-held app locale wins only if it is exactly one of tags. A list such as
        // "en,fr" does not match and falls through to the preference, where a missing or unknown
        // value becomes pt-BR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
                .takeIf { it in tags }
                ?.let { return it }
        }
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, "pt-BR").takeIf { it in tags } ?: "pt-BR"
    }

    fun restore(context: Context) {
        // Só reaplica o idioma salvo abaixo da API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        val tag = selected(context)
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != tag) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }
    }

    fun choose(context: Context, tag: String) {
        // An unknown tag, or the language already in use, is ignored, so no locale change happens.
        if (tag !in tags || selected(context) == tag) return
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    fun showPicker(activity: AppCompatActivity) {
        // selected always returns a member of tags, so checked is a valid row.
        val checked = tags.indexOf(selected(activity)).coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.profile_language))
            .setSingleChoiceItems(nativeNames, checked) { dialog, which ->
                dialog.dismiss(); choose(activity, tags[which])
            }
            .setNegativeButton(activity.getString(R.string.action_close), null)
            .show()
    }
}
