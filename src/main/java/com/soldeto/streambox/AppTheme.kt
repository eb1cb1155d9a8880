/*
 * Holds the app's process-wide theme state and derives readable colors and card sizes from it.
 * Colors and options come either from the "streambox_theme" preferences (loadFromCache) or from a
 * JSON "theme" object (apply), are validated and written into the shared APP_* values and the
 * profile fields. Both paths then run the same tail in a fixed order: applyUserChoice,
 * forceTvAppearance, repairContrast, syncNativeWidgets. Because of that order, the contrast check
 * and the night-mode switch always see the final colors. The color helpers and dp getters read the
 * current state each time they are called, so their results follow the latest load.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import java.util.Locale
import org.json.JSONObject

object AppTheme {
    /**
     * Preferences file for the server theme; apply writes every key here, and loadFromCache and
     * alternativeThemeLabel read it back.
     */
    private const val PREF = "streambox_theme"
    /**
     * Separate file holding only the "mode" key, so rewriting the server theme never touches the
     * user's pick.
     */
    private const val USER_THEME_PREF = "minha_tela_user_theme_choice"

    /**
     * These profiles are set only after passing validFont, validIcons and validMotion, and
     * forceTvAppearance resets them to "modern", "solid" and "fade" at the end of every load.
     */
    private var fontProfile = "modern"
    private var iconProfile = "solid"
    private var motionProfile = "fade"

    /**
     * One preset: the six "#RRGGBB" colors in the order primary, background, surface, surface2,
     * main text and secondary text, then font, icon and motion profile names; within this object
     * only label is read, by userThemeLabels.
     */
    private data class LocalPalette(
        val label: String,
        val primary: String,
        val background: String,
        val surface: String,
        val surface2: String,
        val mainText: String,
        val secondaryText: String,
        val font: String,
        val icons: String,
        val motion: String,
    )

    /**
     * linkedMapOf keeps insertion order, which keeps the key order in userThemeModes aligned with
     * the label order in userThemeLabels.
     */
    private val localPalettes = linkedMapOf(
        "obsidian" to LocalPalette("Obsidiana • Preto & Ouro", "#E4BA64", "#070707", "#151413", "#24211D", "#FFF9EC", "#CCBA9D", "serif", "outline", "fade"),
        "bloodmoon" to LocalPalette("Lua Vermelha • Vinho", "#FF3852", "#10090D", "#1F1017", "#311923", "#FFF2F5", "#DDB7C1", "modern", "solid", "zoom"),
        "midnight" to LocalPalette("Meia-noite • Azul Elétrico", "#67A3FF", "#070D1C", "#121B30", "#1D2A43", "#F7FAFF", "#BED0ED", "mono", "outline", "slide"),
        "amethyst" to LocalPalette("Ametista • Roxo Luxo", "#CB9BFF", "#100A19", "#21162F", "#332046", "#FFF6FF", "#D8C3E7", "serif", "solid", "rise"),
        "forest" to LocalPalette("Floresta • Verde Profundo", "#70E0AA", "#08130F", "#14261E", "#21382D", "#F1FFF6", "#BAD9C7", "rounded", "outline", "glide"),
        "copper" to LocalPalette("Cobre • Âmbar Noturno", "#FFA567", "#170D09", "#281911", "#3D271B", "#FFF8EF", "#E3C4AC", "serif", "solid", "zoom"),
        "cyber" to LocalPalette("Cyber • Ciano Neon", "#52E4EB", "#050F14", "#10212B", "#183542", "#EDFEFF", "#AED9DF", "mono", "outline", "glide"),
        "graphite" to LocalPalette("Grafite • Carbono & Laranja", "#FFB16B", "#101113", "#1C1E22", "#292D32", "#FCFCFD", "#BBC0C8", "modern", "solid", "fade"),
        "royal" to LocalPalette("Royal • Índigo & Champanhe", "#E9CD8C", "#0D0D21", "#1B1A35", "#2B2949", "#FFFFF7", "#C9C9E0", "serif", "outline", "rise"),
        "arctic" to LocalPalette("Ártico • Gelo Noturno", "#9BDDFF", "#0B151D", "#182833", "#263E49", "#F4FCFF", "#BED7E4", "rounded", "solid", "slide"),
        "sakura" to LocalPalette("Sakura • Rosa Noturno", "#FF90BA", "#190C17", "#291523", "#3B2032", "#FFF4F8", "#E8C0D1", "rounded", "outline", "rise"),
        "emerald" to LocalPalette("Esmeralda • Verde Luxo", "#9DFFAC", "#08170F", "#13271B", "#20402A", "#F2FFF4", "#C2E7CA", "serif", "solid", "glide"),
        "sunset" to LocalPalette("Pôr do Sol • Magenta", "#FFA570", "#200F19", "#321924", "#462633", "#FFF3EF", "#EAC8C8", "modern", "outline", "zoom"),
        "titanium" to LocalPalette("Titânio • Prata Futurista", "#C5DCFF", "#0D1118", "#1A202A", "#2A3340", "#F9FBFF", "#BDCADC", "mono", "solid", "fade"),
        "violet" to LocalPalette("Violeta • Noite Neon", "#D394FF", "#100A23", "#201436", "#34224D", "#FBF4FF", "#D9C3EB", "rounded", "outline", "pop"),
        "light" to LocalPalette("Cinema • Claro Elegante", "#275DCE", "#F6F7FB", "#FFFFFF", "#E9EDF5", "#151A29", "#50596C", "modern", "outline", "fade"),
        "sky" to LocalPalette("Céu Azul • Clean", "#1469C7", "#E9F6FF", "#FFFFFF", "#CFE8FF", "#142C49", "#435974", "rounded", "outline", "slide"),
        "sun" to LocalPalette("Sol Dourado • Luxo", "#A74F08", "#FFF8E4", "#FFFEFA", "#FFE8AC", "#382616", "#655039", "serif", "solid", "rise"),
        "mint" to LocalPalette("Menta • Minimal", "#087A60", "#E6FFF4", "#FFFFFF", "#C7F4DF", "#153D35", "#446158", "modern", "outline", "fade"),
        "lilac" to LocalPalette("Lilás • Suave", "#8244C7", "#F5ECFF", "#FFFFFF", "#E6D5FA", "#302040", "#61506E", "serif", "outline", "glide"),
        "ocean" to LocalPalette("Oceano • Noite Neon", "#39DBE6", "#061F32", "#102C42", "#1D4258", "#F4FCFF", "#B4D1DF", "mono", "solid", "zoom"),
        "rose" to LocalPalette("Rosa • Elegância", "#B72F68", "#FFF0F6", "#FFFFFF", "#FFD8E9", "#442037", "#775166", "rounded", "outline", "rise"),
        "lime" to LocalPalette("Verde • Arcade Escuro", "#B1F04E", "#14231B", "#20352A", "#31513C", "#F5FFEE", "#C2DAC5", "mono", "solid", "pop"),
    )

    /**
     * The two fixed modes come first, then each palette key in table order; both userThemeMode and
     * selectUserTheme reject anything outside this list.
     */
    fun userThemeModes(): List<String> = listOf("original", "alternative") + localPalettes.keys

    /**
     * Returns the same count and order as userThemeModes, so index i of the labels names mode i.
     * Each palette label gets its capitalized layout style, e.g. "forest" gives "Floresta • Verde
     * Profundo • Dock".
     */
    fun userThemeLabels(context: Context): Array<String> {
        val base = listOf(
            "Original do painel",
            alternativeThemeLabel(context) + " • Alternativo",
        )
        val themes = localPalettes.map { (key, palette) ->
            val style = layoutStyleForMode(key).replaceFirstChar { it.uppercase() }
            "${palette.label} • $style"
        }
        return (base + themes).toTypedArray()
    }

    // O ícone sólido é sempre usado.
    fun iconStyle(): String = "solid"

    /**
     * Twenty-two of the palette keys are listed here; "light" and any other key fall to "classic",
     * so its label ends in "• Classic".
     */
    private fun layoutStyleForMode(mode: String): String = when (mode) {
        // Estilo de organização associado a cada tema local.
        "obsidian", "amethyst", "copper", "royal", "lilac", "sun" -> "editorial"
        "sunset", "violet", "graphite", "bloodmoon" -> "spotlight"
        "midnight", "arctic", "sky", "ocean", "cyber", "titanium" -> "tech"
        "forest", "mint", "emerald", "sakura", "lime", "rose" -> "dock"
        else -> "classic"
    }

    fun layoutStyle(context: Context): String = "classic"

    fun motionStyle(): String = motionProfile

    /**
     * Maps the profile to a platform font family name; "modern" and unknown profiles share the
     * "sans-serif" branch.
     */
    fun themedTypeface(bold: Boolean = false): Typeface {
        val family = when (fontProfile) {
            "serif" -> "serif"
            "condensed" -> "sans-serif-condensed"
            "rounded" -> "sans-serif-rounded"
            "mono" -> "monospace"
            "humanist" -> "sans-serif-medium"
            else -> "sans-serif"
        }
        return Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * Each validator passes a value through only when it is in its fixed set, otherwise it returns
     * the default. For example, validMotion("bounce") gives "fade".
     */
    private fun validFont(value: String) = if (value in setOf("modern", "serif", "mono", "rounded", "condensed", "humanist")) value else "modern"
    private fun validIcons(value: String) = if (value in setOf("solid", "outline")) value else "solid"
    private fun validMotion(value: String) = if (value in setOf("fade", "slide", "zoom", "rise", "glide", "pop", "none")) value else "fade"

    /**
     * A null value, or a stored mode no longer in userThemeModes, falls back to "original".
     */
    fun userThemeMode(context: Context): String {
        val value = context.getSharedPreferences(USER_THEME_PREF, Context.MODE_PRIVATE).getString("mode", "original")
        return value?.takeIf { it in userThemeModes() } ?: "original"
    }

    /**
     * 0.48 is the same luminance cut used by syncNativeWidgets and styleBars. A light server
     * background therefore offers "Escuro" as the alternative, and a dark or unparseable one
     * offers "Claro".
     */
    fun alternativeThemeLabel(context: Context): String {
        // Usa o fundo salvo do tema do servidor, não o fundo em uso.
        val serverBackground = color(
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("background", "#06070A"),
            0xff06070a.toInt()
        )
        return if (Color.luminance(serverBackground) > 0.48) "Escuro" else "Claro"
    }

    /**
     * Unknown modes return without writing anything. SharedPreferences.apply updates the in-memory
     * map at once, so the reload below already sees the new mode.
     */
    fun selectUserTheme(context: Context, mode: String) {
        if (mode !in userThemeModes()) return
        context.getSharedPreferences(USER_THEME_PREF, Context.MODE_PRIVATE).edit()
            .putString("mode", mode)
            .apply()
        // Reloads the cached theme; the fixed TV appearance still wins over the stored mode.
        loadFromCache(context)
    }

    // Aparência fixa de TV, aplicada por cima do tema salvo.
    private fun forceTvAppearance() {
        // Runs after the stored values are assigned and before repairContrast, so these fixed
        // colors are the ones checked; the saved preferences keep the server values.
        APP_BG = 0xff070709.toInt()
        APP_SURFACE = 0xff111114.toInt()
        APP_SURFACE_2 = 0xff1b1b20.toInt()
        APP_RED = 0xffe50914.toInt()
        APP_TEXT = 0xffffffff.toInt()
        APP_MUTED = 0xffb2b2ba.toInt()
        APP_MODEL = "cinema"
        APP_THEME_PRESET = "dark"
        APP_PLAYER_STYLE = "minimal"
        APP_CLICK_SOUND = "off"
        fontProfile = "modern"
        iconProfile = "solid"
        motionProfile = "fade"
    }

    /**
     * Each key has a default matching its color() fallback, and color() also covers stored strings
     * that fail to parse. The countdown is clamped to 3..20, so a saved 30 loads as 20 and a saved
     * 1 as 3. Unlike apply, this reports no change.
     */
    fun loadFromCache(context: Context) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        APP_RED = color(prefs.getString("primary", "#E50914"), 0xffe50914.toInt())
        APP_BG = color(prefs.getString("background", "#06070A"), 0xff06070a.toInt())
        APP_SURFACE = color(prefs.getString("surface", "#111319"), 0xff111319.toInt())
        APP_SURFACE_2 = color(prefs.getString("surface2", "#1A1D24"), 0xff1a1d24.toInt())
        APP_TEXT = color(prefs.getString("text", "#FFFFFF"), 0xffffffff.toInt())
        APP_MUTED = color(prefs.getString("muted", "#A7ABB5"), 0xffa7abb5.toInt())
        APP_THEME_PRESET = normalizePreset(prefs.getString("preset", "dark") ?: "dark")
        APP_PLAYER_STYLE = normalizePlayer(prefs.getString("player_style", "cinema") ?: "cinema")
        APP_AUTOPLAY_NEXT = prefs.getBoolean("autoplay_next", true)
        APP_NEXT_COUNTDOWN = prefs.getInt("next_countdown", 6).coerceIn(3, 20)
        APP_MODEL = normalizeModel(prefs.getString("model", "cinema") ?: "cinema")
        APP_CLICK_SOUND = normalizeSound(prefs.getString("click_sound", "soft") ?: "soft")
        // Compatibilidade: preferências antigas ainda carregam, mas o app sempre abre modo TV.
        fontProfile = validFont(prefs.getString("font", "modern") ?: "modern")
        iconProfile = validIcons(prefs.getString("icons", "solid") ?: "solid")
        motionProfile = validMotion(prefs.getString("motion", "fade") ?: "fade")
        // Same tail as apply, in the same order; syncNativeWidgets must come last because it reads
        // the final APP_BG.
        applyUserChoice(context)
        forceTvAppearance()
        repairContrast()
        syncNativeWidgets()
    }

    /**
     * A license without a "theme" object makes optJSONObject return null, and apply then returns
     * false without touching state.
     */
    fun applyFromLicense(context: Context, license: JSONObject): Boolean {
        return apply(context, license.optJSONObject("theme"))
    }

    /**
     * A null brand also reaches apply as null and yields false.
     */
    fun applyFromBrand(context: Context, brand: JSONObject?): Boolean {
        return apply(context, brand?.optJSONObject("theme"))
    }

    /**
     * Each color is taken from the JSON, then from the saved string, then from the current value
     * as hex; validHex keeps a string only if Color.parseColor accepts it. For example, "primary":
     * "#12" is rejected and the previous value is kept. The result compares signatures of the
     * final state, after the TV look and contrast repair.
     */
    private fun apply(context: Context, theme: JSONObject?): Boolean {
        if (theme == null) return false
        // Taken before any write, so the comparison covers this whole call.
        val before = signature()

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        val primary = validHex(theme.optString("primary", savedValue(prefs, "primary", APP_RED)), savedValue(prefs, "primary", APP_RED))
        val background = validHex(theme.optString("background", savedValue(prefs, "background", APP_BG)), savedValue(prefs, "background", APP_BG))
        val surface = validHex(theme.optString("surface", savedValue(prefs, "surface", APP_SURFACE)), savedValue(prefs, "surface", APP_SURFACE))
        val surface2 = validHex(theme.optString("surface2", savedValue(prefs, "surface2", APP_SURFACE_2)), savedValue(prefs, "surface2", APP_SURFACE_2))
        val text = validHex(theme.optString("text", savedValue(prefs, "text", APP_TEXT)), savedValue(prefs, "text", APP_TEXT))
        val muted = validHex(theme.optString("muted", savedValue(prefs, "muted", APP_MUTED)), savedValue(prefs, "muted", APP_MUTED))
        // These options fall back to the current in-memory values. By contrast, font, icons and
        // motion fall back to fixed defaults, so a theme without "font" stores "modern".
        val preset = normalizePreset(theme.optString("preset", APP_THEME_PRESET))
        val playerStyle = normalizePlayer(theme.optString("player_style", APP_PLAYER_STYLE))
        val autoplayNext = theme.optBoolean("autoplay_next", APP_AUTOPLAY_NEXT)
        val nextCountdown = theme.optInt("next_countdown", APP_NEXT_COUNTDOWN).coerceIn(3, 20)
        val model = normalizeModel(theme.optString("model", APP_MODEL))
        val sound = normalizeSound(theme.optString("click_sound", APP_CLICK_SOUND))
        val font = validFont(theme.optString("font", "modern"))
        val icons = validIcons(theme.optString("icons", "solid"))
        val motion = validMotion(theme.optString("motion", "fade"))

        // Persisting before assignment lets a later loadFromCache rebuild the same values.
        prefs.edit()
            .putString("primary", primary)
            .putString("background", background)
            .putString("surface", surface)
            .putString("surface2", surface2)
            .putString("text", text)
            .putString("muted", muted)
            .putString("preset", preset)
            .putString("player_style", playerStyle)
            .putBoolean("autoplay_next", autoplayNext)
            .putInt("next_countdown", nextCountdown)
            .putString("model", model)
            .putString("click_sound", sound)
            .putString("font", font)
            .putString("icons", icons)
            .putString("motion", motion)
            .apply()

        // The fallback string from savedValue is never parsed by validHex, so an unparseable saved
        // string can arrive here; color() then uses the built-in default.
        APP_RED = color(primary, 0xffe50914.toInt())
        APP_BG = color(background, 0xff06070a.toInt())
        APP_SURFACE = color(surface, 0xff111319.toInt())
        APP_SURFACE_2 = color(surface2, 0xff1a1d24.toInt())
        APP_TEXT = color(text, 0xffffffff.toInt())
        APP_MUTED = color(muted, 0xffa7abb5.toInt())
        APP_THEME_PRESET = preset
        APP_PLAYER_STYLE = playerStyle
        APP_AUTOPLAY_NEXT = autoplayNext
        APP_NEXT_COUNTDOWN = nextCountdown
        APP_MODEL = model
        APP_CLICK_SOUND = sound
        fontProfile = font
        iconProfile = icons
        motionProfile = motion

        applyUserChoice(context)
        forceTvAppearance()
        repairContrast()
        syncNativeWidgets()
        return before != signature()
    }

    /**
     * Masks off alpha, so 0xFFE50914 becomes "#E50914". Locale.US keeps the digits in ASCII.
     */
    private fun hexOf(value: Int): String =
        String.format(Locale.US, "#%06X", value and 0x00FFFFFF)

    /**
     * Returns the stored string, or the current color as hex when the key is missing or stored as
     * null.
     */
    private fun savedValue(prefs: SharedPreferences, key: String, fallback: Int): String =
        prefs.getString(key, hexOf(fallback)) ?: hexOf(fallback)

    /**
     * A background with luminance above 0.48 asks for MODE_NIGHT_NO. Equal modes are skipped,
     * because setDefaultNightMode can recreate running activities. Off the main thread the switch
     * is posted to the main looper and rechecked there, since an earlier post may already have set
     * it.
     */
    private fun syncNativeWidgets() {
        val needsLightTheme = Color.luminance(APP_BG) > 0.48
        val wantedMode = if (needsLightTheme) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        if (AppCompatDelegate.getDefaultNightMode() != wantedMode) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppCompatDelegate.setDefaultNightMode(wantedMode)
            } else {
                Handler(Looper.getMainLooper()).post {
                    if (AppCompatDelegate.getDefaultNightMode() != wantedMode) {
                        AppCompatDelegate.setDefaultNightMode(wantedMode)
                    }
                }
            }
        }
    }

    /**
     * Both colors are forced opaque, because ColorUtils.calculateContrast throws for a translucent
     * background; the ratio runs from 1 to 21.
     */
    private fun contrast(foreground: Int, background: Int): Double =
        ColorUtils.calculateContrast(foreground or 0xFF000000.toInt(), background or 0xFF000000.toInt())

    // Garante contraste mínimo do texto sobre fundo e superfícies. O texto
    // principal precisa de contraste mais forte; o secundário pode ser um pouco
    // mais discreto, porém continua legível.
    private fun repairContrast() {
        // Judges text against all three backgrounds at once and keeps the candidate with the
        // better worst-case ratio. Ties pick the dark candidate because of >=.
        val backgrounds = intArrayOf(APP_BG, APP_SURFACE, APP_SURFACE_2)
        if (worst(backgrounds, APP_TEXT) < 4.5) {
            APP_TEXT = if (worst(backgrounds, 0xFF182031.toInt()) >= worst(backgrounds, 0xFFFFFFFF.toInt())) 0xFF182031.toInt() else 0xFFFFFFFF.toInt()
        }
        // Secondary text gets a lower bar, 3.5 instead of 4.5, and its own pair of candidates.
        if (worst(backgrounds, APP_MUTED) < 3.5) {
            APP_MUTED = if (worst(backgrounds, 0xFF50596C.toInt()) >= worst(backgrounds, 0xFFD6E2EC.toInt())) 0xFF50596C.toInt() else 0xFFD6E2EC.toInt()
        }
    }

    /**
     * Minimum ratio over the backgrounds; callers here always pass three, so minOf never sees an
     * empty array.
     */
    private fun worst(backgrounds: IntArray, text: Int): Double = backgrounds.minOf { contrast(text, it) }

    /**
     * Ties go to black, so a mid-gray that scores equally against both gets black text.
     */
    fun on(color: Int): Int {
        val black = contrast(0xFF000000.toInt(), color)
        val white = contrast(0xFFFFFFFF.toInt(), color)
        return if (black >= white) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }

    /**
     * Keeps the theme text color while it reaches 4.5 on the given color, otherwise uses plain
     * black or white from on().
     */
    fun textOn(color: Int): Int {
        if (contrast(APP_TEXT, color) >= 4.5) return APP_TEXT
        return on(color)
    }

    // Fundo do selo de notificação: escurece o destaque aos poucos, no máximo
    // 8 vezes, até o número branco atingir contraste 4.5.
    fun notificationBadgeBackground(): Int {
        // The check runs before each blend, so the value after the eighth blend is returned
        // unchecked. Each step keeps 83% of the color, and eight steps leave about 0.83^8 ≈ 0.23
        // of it.
        var background = APP_RED
        repeat(8) {
            if (contrast(0xFFFFFFFF.toInt(), background) >= 4.5) return background
            background = ColorUtils.blendARGB(background, 0xFF000000.toInt(), 0.17f)
        }
        return background
    }

    /**
     * Black or white, whichever contrasts more with the current accent.
     */
    fun onAccent(): Int = on(APP_RED)

    // Destaque legível sobre o fundo: escurece em fundos claros e clareia em fundos escuros.
    fun accentOnBackground(): Int {
        // The blended colors below are not rechecked, so the result can still fall under 3.2.
        if (contrast(APP_RED, APP_BG) >= 3.2) {
            return APP_RED
        }
        return if (Color.luminance(APP_BG) > 0.48) {
            ColorUtils.blendARGB(APP_RED, 0xFF000000.toInt(), 0.42f)
        } else {
            ColorUtils.blendARGB(APP_RED, 0xFFFFFFFF.toInt(), 0.30f)
        }
    }

    // Texto secundário: sem contraste suficiente, mistura a cor legível com o fundo.
    fun mutedOn(color: Int): Int {
        // Mixes 27% of the background into black or white. On white, for example, black becomes
        // roughly #454545, a softer gray that still reads as secondary text.
        if (contrast(APP_MUTED, color) >= 3.2) return APP_MUTED
        return ColorUtils.blendARGB(on(color), color, 0.27f)
    }

    /**
     * The light-bar flags are set or cleared explicitly, because systemUiVisibility keeps flags
     * from earlier calls and a switch to a dark background must drop them.
     */
    fun styleBars(activity: Activity) {
        activity.window.statusBarColor = APP_BG
        activity.window.navigationBarColor = APP_BG
        val lightBars = Color.luminance(APP_BG) > 0.48
        val flags = activity.window.decorView.systemUiVisibility
        activity.window.decorView.systemUiVisibility =
            if (lightBars) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            else flags and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
    }

    /**
     * normalizeModel keeps APP_MODEL inside its set, so the else branch covers "cinema" with 430.
     */
    fun heroHeightDp(): Int = when (APP_MODEL) {
        "neon" -> 445
        "cartoon" -> 470
        "classic" -> 470
        "compact" -> 340
        else -> 430
    }

    /**
     * Returns -1 for vertical cards rather than a dp width; -1 equals
     * ViewGroup.LayoutParams.MATCH_PARENT.
     */
    fun cardWidthDp(horizontal: Boolean): Int {
        if (!horizontal) return -1
        return when (APP_MODEL) {
            "neon" -> 136
            "cartoon" -> 150
            "classic" -> 145
            "compact" -> 116
            else -> 132
        }
    }

    /**
     * Vertical and horizontal cards use separate tables; "classic" is the tallest horizontal card,
     * while "cartoon" is the tallest in the other table.
     */
    fun cardHeightDp(horizontal: Boolean): Int {
        if (!horizontal) {
            return when (APP_MODEL) {
                "neon" -> 194
                "cartoon" -> 216
                "classic" -> 204
                "compact" -> 174
                else -> 188
            }
        }
        return when (APP_MODEL) {
            "neon" -> 200
            "cartoon" -> 210
            "classic" -> 214
            "compact" -> 170
            else -> 194
        }
    }

    /**
     * Adds room below the card, 82 dp or 86 dp for top-10 rows; with "cinema" a top-10 row is 194
     * + 86 = 280.
     */
    fun rowHeightDp(top10: Boolean): Int = cardHeightDp(true) + if (top10) 86 else 82

    // Resumo do estado atual do tema, usado para saber se algo mudou.
    private fun signature(): String = listOf(
        APP_RED, APP_BG, APP_SURFACE, APP_SURFACE_2, APP_TEXT, APP_MUTED,
        APP_MODEL, APP_CLICK_SOUND, APP_THEME_PRESET, APP_PLAYER_STYLE,
        APP_AUTOPLAY_NEXT, APP_NEXT_COUNTDOWN, fontProfile, iconProfile, motionProfile,
    ).joinToString("|")

    /**
     * True for "cartoon" and every "cartoon_" preset, such as "cartoon_sky".
     */
    fun isCartoon(): Boolean = APP_THEME_PRESET.startsWith("cartoon")

    /**
     * The match is case-sensitive, so "Neon" becomes "cinema".
     */
    private fun normalizeModel(value: String): String {
        return if (value in setOf("cinema", "compact", "classic", "neon", "cartoon")) value else "cinema"
    }

    /**
     * The preset set includes most palette keys, so such a preset survives normalization; anything
     * else becomes "dark".
     */
    private fun normalizePreset(value: String): String {
        return if (value in setOf(
                "dark", "light", "cartoon", "cartoon_sky", "cartoon_sun", "cartoon_mint", "cartoon_lilac", "cartoon_ocean", "cartoon_rose", "cartoon_lime",
                "obsidian", "bloodmoon", "midnight", "amethyst", "forest", "copper", "cyber", "graphite", "royal", "arctic", "sakura", "emerald", "sunset", "titanium", "violet",
            )
        ) value else "dark"
    }

    private fun normalizePlayer(value: String): String {
        return if (value in setOf("cinema", "cartoon", "minimal")) value else "cinema"
    }

    private fun normalizeSound(value: String): String {
        return if (value in setOf("off", "soft", "pop", "digital")) value else "soft"
    }

    /**
     * Returns the original string unchanged when it parses. Any Throwable from parsing yields the
     * fallback.
     */
    private fun validHex(value: String, fallback: String): String =
        try { Color.parseColor(value); value } catch (_: Throwable) { fallback }

    /**
     * A null value becomes an empty string, which parseColor rejects, so null also yields the
     * fallback.
     */
    private fun color(value: String?, fallback: Int): Int =
        try { Color.parseColor(value.orEmpty()) } catch (_: Throwable) { fallback }

    private fun applyUserChoice(context: Context) {}

    // Cantos retos: o raio é sempre zero.
    fun radius(base: Float): Float = 0f
}
