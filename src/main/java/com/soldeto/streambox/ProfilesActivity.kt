/*
 * Shows the profiles that profiles.php returns as a horizontally scrolling row of tiles, and opens
 * the chosen profile. onCreate shows a loading view and hands the request to Async; render builds
 * the page from the "items" array, and tile builds one button per profile. A tap goes straight to
 * select with an empty PIN, or first through askPin's dialog. select asks the server to accept the
 * choice, then stores it in Session and restarts into MainActivity. A failed load toasts and
 * closes the screen, but a failed selection only toasts and keeps the tiles up for another try.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class ProfilesActivity : AppCompatActivity() {
    /**
     * Bundled avatar pictures in order: index 0 is picture 1. tile picks from this list by the
     * number found in the profile's avatar field.
     */
    private val avatars = listOf(R.drawable.avatar_01, R.drawable.avatar_02, R.drawable.avatar_03, R.drawable.avatar_04, R.drawable.avatar_05,
        R.drawable.avatar_06, R.drawable.avatar_07, R.drawable.avatar_08, R.drawable.avatar_09, R.drawable.avatar_10)

    /**
     * The screen is set twice: first to the loading view, then to render's ScrollView on success.
     * A missing "items" array renders as an empty list rather than as an error.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); AppTheme.styleBars(this)
        setContentView(loadingView("Carregando perfis..."))
        Async.run(this, { Api.get(this, "/api/mobile/profiles.php") }, { render(it.optJSONArray("items") ?: JSONArray()) },
            { Toast.makeText(this, it.message ?: "Perfis indisponíveis.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun render(items: JSONArray) {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(18), dp(40), dp(18), dp(30)) }
        page.addView(TextView(this).apply { text = "Quem está assistindo?"; whiteTitle(28f); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(28) })
        val row = LinearLayout(this)
        // Entries that are not JSON objects are skipped by continue, so the row can hold fewer
        // tiles than items.length(). Each tile is 140dp wide with 8dp on either side.
        for (i in 0 until items.length()) row.addView(tile(ProfileModel.from(items.optJSONObject(i) ?: continue)), LinearLayout.LayoutParams(dp(140), WRAP_CONTENT).apply { setMargins(dp(8), 0, dp(8), 0) })
        // The empty message depends only on the array length, so an array holding only non-object
        // entries shows neither tiles nor this message.
        if (items.length() == 0) page.addView(TextView(this).apply { text = "Nenhum perfil encontrado."; muted(15f) })
        page.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(row) }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // isFillViewport lets the centered page stretch to the full screen height when its content
        // is shorter.
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); isFillViewport = true; addView(page) })
    }

    private fun tile(p: ProfileModel) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(10), dp(10), dp(10), dp(12))
        isClickable = true; isFocusable = true; contentDescription = p.name
        // The rounded background is present only while the tile holds focus, which marks the
        // current choice when moving with a D-pad or remote.
        setOnFocusChangeListener { _, f -> background = if (f) rounded(APP_SURFACE_2, 12f, this@ProfilesActivity) else null }
        // Only profiles with pinRequired open the PIN dialog; the others are selected with an
        // empty PIN.
        setOnClickListener { if (p.pinRequired) askPin(p) else select(p, "") }
        // The avatar field names the bundled picture ("avatar_03" or "3"); no number gives the first, and a number past the last gives the last.
        addView(ImageView(this@ProfilesActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; background = rounded(APP_SURFACE_2, 12f, this@ProfilesActivity)
            // Worked cases: "avatar_03" keeps the digits "03", giving 3 and index 2. "avatar_" has
            // no digits, giving 1 and index 0. "15" gives index 14, coerced to 9. "0" gives -1,
            // coerced to 0.
            setImageResource(avatars[((p.avatar.filter { it.isDigit() }.toIntOrNull() ?: 1) - 1).coerceIn(0, avatars.size - 1)])
            // The bundled picture is set first, so the tile has an image whatever ImageLoader.load
            // then does with avatarUrl.
            ImageLoader.load(p.avatarUrl, this)
        }, LinearLayout.LayoutParams(dp(110), dp(110)))
        addView(TextView(this@ProfilesActivity).apply { text = p.name; whiteTitle(16f); gravity = Gravity.CENTER; maxLines = 1 }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        // Only kids profiles get the KIDS badge under the name.
        if (p.kids) addView(TextView(this@ProfilesActivity).apply { text = "KIDS"; setTextColor(AppTheme.onAccent()); textSize = 11f; typeface = Typeface.DEFAULT_BOLD; setPadding(dp(8), dp(2), dp(8), dp(2)); background = rounded(APP_RED, 5f, this@ProfilesActivity) },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(5) })
    }

    /**
     * The field takes digits only and masks them. Cancel just closes the dialog and sends nothing.
     * The entered PIN is trimmed before select sends it.
     */
    private fun askPin(p: ProfileModel) {
        val input = EditText(this).apply { hint = "PIN"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(this).setTitle("PIN do perfil ${p.name}").setView(input)
            .setPositiveButton("Entrar") { _, _ -> select(p, input.text.toString().trim()) }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * Posts action "select" with the profile id and the PIN. The server decides whether the PIN is
     * right, and a rejection arrives in the error callback as a toast with its message.
     */
    private fun select(p: ProfileModel, pin: String) = Async.run(this, {
        Api.post(this, "/api/mobile/profiles.php", JSONObject().put("action", "select").put("profile_id", p.id).put("pin", pin))
    }, {
        // Session changes only after the server has accepted, so a wrong PIN leaves the stored
        // profile as it was.
        Session.setProfile(this, p.id, p.name, p.kids, p.ageLimit, p.avatar, p.avatarUrl)
        // NEW_TASK together with CLEAR_TASK drops every activity below, so Back from MainActivity
        // does not return to the profile picker.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }, { Toast.makeText(this, it.message ?: "Não foi possível abrir o perfil.", Toast.LENGTH_LONG).show() })
}
