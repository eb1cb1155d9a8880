package com.soldeto.streambox

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object CommunityPreferences {
    private fun prefs(c: Context) = c.getSharedPreferences("streambox_community", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("chat", true)
    fun notificationsEnabled(c: Context) = prefs(c).getBoolean("notifications", true)

    fun showSettings(activity: AppCompatActivity, onSaved: () -> Unit = {}) {
        val chat = CheckBox(activity).apply { text = "Mostrar o chat da comunidade"; isChecked = enabled(activity) }
        val notices = CheckBox(activity).apply { text = "Receber notificações da comunidade"; isChecked = notificationsEnabled(activity) }
        AlertDialog.Builder(activity)
            .setTitle("Chat e notificações")
            .setView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0)
                addView(chat); addView(notices)
            })
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar") { _, _ ->
                prefs(activity).edit().putBoolean("chat", chat.isChecked).putBoolean("notifications", notices.isChecked).apply()
                onSaved()
            }
            .show()
    }
}
