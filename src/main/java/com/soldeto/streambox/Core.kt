/*
 * Shared look-and-feel state and small UI, JSON and date helpers used across the app. The
 * top-level vars hold the current theme colours and preferences. The view factories and `rounded`
 * read those vars, together with `AppTheme`, at the moment a view is built, so a change reaches
 * only views created afterwards. The `@JvmName` functions at the end repeat the extension helpers
 * as plain static functions that take the receiver as their first argument.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

var APP_BG = 0xFF06070A.toInt()
var APP_SURFACE = 0xFF111317.toInt()
var APP_SURFACE_2 = 0xFF1A1D24.toInt()
var APP_TEXT = Color.WHITE
var APP_MUTED = 0xFFA7ABB5.toInt()
var APP_RED = 0xFFE50914.toInt()
/**
 * The value "compact" shrinks the vertical padding of `primaryButton` and `secondaryButton`. Any
 * other value keeps the larger padding.
 */
var APP_MODEL = "cinema"
var APP_CLICK_SOUND = "soft"
var APP_THEME_PRESET = "dark"
var APP_PLAYER_STYLE = "cinema"
var APP_AUTOPLAY_NEXT = true
var APP_NEXT_COUNTDOWN = 6

/**
 * Converts dp to pixels by multiplying by the screen density and truncating, so 42 at density 2.75
 * gives 115.5, which becomes 115.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
fun rounded(color: Int, radiusDp: Float, context: Context, strokeColor: Int? = null): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    // The radius goes through `AppTheme.radius` first, and that result is truncated to Int before
    // the dp conversion, so any fraction of a dp is dropped.
    setColor(color); cornerRadius = context.dp(AppTheme.radius(radiusDp).toInt()).toFloat()
    // A 1 dp border is added only when a stroke colour is passed; null leaves the shape without an
    // outline.
    strokeColor?.let { setStroke(context.dp(1), it) }
}
fun TextView.whiteTitle(size: Float = 20f) { setTextColor(APP_TEXT); textSize = size; typeface = AppTheme.themedTypeface(true) }
fun TextView.muted(size: Float = 14f) { setTextColor(APP_MUTED); textSize = size }
/**
 * Returns true for the Kids profile, after showing a toast and finishing the activity unless it is
 * already finishing, so callers should stop setting up when it returns true. Otherwise it returns
 * false and does nothing.
 */
fun Activity.blockRestrictedForKids(): Boolean {
    if (!Session.profileKids(this)) return false
    if (!isFinishing) {
        Toast.makeText(this, "Indisponível no perfil Kids. Peça a um adulto para trocar de perfil.", Toast.LENGTH_LONG).show()
        finish()
    }
    return true
}
/**
 * Returns the fallback when the key is missing, JSON null, blank after trimming, or the text
 * "null" in any letter case. For example " Null " yields the fallback, while " abc " yields "abc".
 */
fun JSONObject.cleanString(key: String, fallback: String = ""): String =
    if (!has(key) || isNull(key)) fallback else optString(key, "").trim().takeIf { it.isNotBlank() && !it.equals("null", true) } ?: fallback

fun serverDateBr(raw: String): String {
    val value = raw.trim()
    // Anything shorter than 10 characters, or without dashes at index 4 and 7, comes back trimmed
    // but otherwise unchanged.
    if (value.length < 10 || value.getOrNull(4) != '-' || value.getOrNull(7) != '-') return value
    // Rebuilds a year-month-day prefix as day/month/year.
    val date = value.substring(8,10) + "/" + value.substring(5,7) + "/" + value.substring(0,4)
    // Characters 11 to 15, normally hours and minutes, are appended only when the input is at
    // least 16 characters long.
    val time = if (value.length >= 16) value.substring(11,16) else ""
    return if (time.isBlank()) date else "$date às $time"
}
fun Context.primaryButton(text: String) = TextView(this).apply {
    this.text = text; setTextColor(AppTheme.onAccent()); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
    setPadding(dp(18), dp(if (APP_MODEL == "compact") 10 else 13), dp(18), dp(if (APP_MODEL == "compact") 10 else 13))
    background = rounded(APP_RED, if (AppTheme.isCartoon()) 24f else 8f, this@primaryButton)
    // Because of the semicolons, the `if` guards only the elevation; clickable and focusable are
    // set on every primary button.
    if (AppTheme.isCartoon()) elevation = dp(5).toFloat(); isClickable = true; isFocusable = true
}
fun Context.secondaryButton(text: String) = TextView(this).apply {
    this.text = text; setTextColor(AppTheme.textOn(APP_SURFACE_2)); textSize = 15f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
    setPadding(dp(16), dp(if (APP_MODEL == "compact") 9 else 12), dp(16), dp(if (APP_MODEL == "compact") 9 else 12))
    background = rounded(APP_SURFACE_2, if (AppTheme.isCartoon()) 24f else 8f, this@secondaryButton); isClickable = true; isFocusable = true
}
/**
 * Builds a full-screen centred column on `APP_BG` holding the logo, a spinner and the muted
 * message.
 */
fun Context.loadingView(message: String = "Carregando..."): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(APP_BG)
    addView(ImageView(context).apply { setImageResource(R.drawable.ic_streambox_logo) }, LinearLayout.LayoutParams(dp(84), dp(84)).apply { bottomMargin = dp(24) })
    addView(ProgressBar(context), LinearLayout.LayoutParams(dp(42), dp(42)).apply { bottomMargin = dp(18) })
    addView(TextView(context).apply { text = message; gravity = Gravity.CENTER; muted(15f) },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
}

@JvmName("dpOf") fun dp(context: Context, v: Int): Int = context.dp(v)
@JvmName("whiteTitleOf") fun whiteTitle(view: TextView, size: Float = 20f) = view.whiteTitle(size)
@JvmName("mutedOf") fun muted(view: TextView, size: Float = 14f) = view.muted(size)
@JvmName("blockRestrictedForKidsOf") fun blockRestrictedForKids(activity: Activity): Boolean = activity.blockRestrictedForKids()
@JvmName("cleanStringOf") fun cleanString(json: JSONObject, key: String, fallback: String = ""): String = json.cleanString(key, fallback)
@JvmName("primaryButtonOf") fun primaryButton(context: Context, text: String) = context.primaryButton(text)
@JvmName("secondaryButtonOf") fun secondaryButton(context: Context, text: String) = context.secondaryButton(text)
@JvmName("loadingViewOf") fun loadingView(context: Context, message: String = "Carregando..."): View = context.loadingView(message)
