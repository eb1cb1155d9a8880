package com.soldeto.streambox

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity

/** The "Mais" popup of the tab bar; each entry sits behind its module flag. */
object AppQuickMenu {
    fun show(activity: AppCompatActivity, anchor: View) {
        val popup = PopupMenu(activity, anchor)
        val targets = mutableListOf<Class<*>>()
        fun add(title: String, target: Class<*>, on: Boolean) {
            if (on) { popup.menu.add(0, targets.size, targets.size, title); targets.add(target) }
        }
        add("Jogos", GamesActivity::class.java, AppModuleFlags.enabled(activity, "games"))
        add("Livros", BooksActivity::class.java, AppModuleFlags.enabled(activity, "books"))
        add("Comunidade", CommunityActivity::class.java, CommunityFab.isAvailable(activity) && CommunityPreferences.enabled(activity))
        popup.setOnMenuItemClickListener { activity.startActivity(Intent(activity, targets[it.itemId])); true }
        popup.show()
    }
}
