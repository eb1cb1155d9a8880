/*
 * Builds a games catalogue screen in code: a hero banner, a sound toggle, a points card, category
 * filter chips and a two-column grid of game cards. onCreate builds the view tree and shows
 * placeholders, then loads the catalogue through Async.run and Api.get; the success callback fills
 * the shared fields games, branded and brandLogoUrl and redraws the hero, filters and grid.
 * Tapping a filter chip sets category and rebuilds both the chips and the grid from the stored
 * games array. onStart fetches the points balance separately, so it is refreshed each time the
 * screen becomes visible.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class GamesActivity : AppCompatActivity() {
    private lateinit var cards: LinearLayout
    private lateinit var filters: LinearLayout
    private lateinit var heroHost: FrameLayout
    private lateinit var pointsCard: TextView
    private lateinit var soundToggle: TextView
    /**
     * Catalogue items from the last successful load; empty until the response arrives, so the grid
     * and the chips are built from this array and never from the network directly.
     */
    private var games = JSONArray()
    private var category = ""
    /**
     * Starts true so the first hero drawn in onCreate shows the logo slot before the server says
     * whether cards are branded.
     */
    private var branded = true
    private var brandLogoUrl = ""
    /**
     * Shared by the toggle and playTapSound; the "sound" key defaults to false, so sounds stay off
     * until the user turns them on.
     */
    private val soundPrefs by lazy { getSharedPreferences("minha_tela_games", MODE_PRIVATE) }

    override fun onResume() {
        super.onResume()
        blockRestrictedForKids(this)
    }

    /**
     * Plays a short beep only when the user turned sounds on, the ringer mode is normal and the
     * music stream volume is above zero.
     */
    private fun playTapSound() {
        if (!soundPrefs.getBoolean("sound", false)) return
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return
        try {
            // Volume 23 sits on ToneGenerator's 0–100 scale; construction can throw a
            // RuntimeException, which the catch swallows so a tap never crashes the screen.
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 23)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 85)
            // Each generator is released 140 ms later, after the 85 ms tone has finished, so every
            // tap frees its own generator.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 140)
        } catch (_: Throwable) {}
    }

    /**
     * Called once in onCreate with the default branding and again after the catalogue loads;
     * clearing the host first keeps the second call from stacking a second banner.
     */
    private fun hero() {
        heroHost.removeAllViews()
        heroHost.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.games_arcade_hero)
                scaleType = ImageView.ScaleType.CENTER_CROP
            },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
        // Added after the image so it draws on top, fading the same colour from nearly opaque on
        // the left to mostly transparent on the right to keep the text column readable.
        heroHost.addView(
            View(this).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0xF4140C2C.toInt(), 0xCD140C2C.toInt(), 0x30140C2C),
                )
            },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
        val textColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(17), dp(5), dp(12))
        }
        // The logo is shown only when branded is true, which can change after the response sets
        // cards_branded.
        if (branded) {
            textColumn.addView(
                BrandCards.logo(this, "Logo Minha Tela Games", brandLogoUrl),
                LinearLayout.LayoutParams(dp(58), dp(40)).apply { bottomMargin = dp(5) },
            )
        }
        textColumn.addView(
            TextView(this).apply {
                text = "MINHA TELA • ARCADE"
                textSize = 10f
                setTextColor(0xFFFFC6DF.toInt())
                setTypeface(Typeface.DEFAULT_BOLD)
            },
        )
        textColumn.addView(
            TextView(this).apply {
                text = "Minha Tela\nGames"
                whiteTitle(this, 30f)
                setTextColor(0xFFFFFFFF.toInt())
                setLineSpacing(0f, .97f)
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(5) },
        )
        textColumn.addView(
            TextView(this).apply {
                text = "Escolha uma aventura e comece a jogar!"
                textSize = 12f
                setTextColor(0xFFFFFFFF.toInt())
                maxLines = 2
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(8) },
        )
        // A fixed 230dp width keeps the text on the darker left part of the gradient.
        heroHost.addView(textColumn, FrameLayout.LayoutParams(dp(230), WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this check returns true, setup stops here and none of the lateinit views are
        // assigned.
        if (blockRestrictedForKids(this)) return
        window.statusBarColor = APP_BG
        window.navigationBarColor = APP_BG
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(APP_BG)
        }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        // Height 0 with weight 1 lets the scroll view take all vertical space left in root.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(13), 0, dp(13), dp(20))
        }
        scroll.addView(content)
        val heroFrame = FrameLayout(this).apply {
            clipToOutline = true
            background = rounded(APP_SURFACE, 20f, this@GamesActivity)
        }
        // Kept so hero() can rebuild the banner later without a reference to the local frame.
        heroHost = heroFrame
        content.addView(
            heroFrame,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(205)).apply { bottomMargin = dp(12) },
        )
        hero()

        val sound = TextView(this).apply {
            setPadding(dp(13), dp(9), dp(13), dp(9))
            textSize = 12f
            setTextColor(AppTheme.textOn(APP_SURFACE_2))
            background = rounded(APP_SURFACE_2, 13f, this@GamesActivity, APP_SURFACE)
            // Flips the stored flag, then plays the tap; turning sounds on therefore beeps at
            // once, while turning them off stays silent because the preference already reads
            // false.
            setOnClickListener {
                val enabled = !soundPrefs.getBoolean("sound", false)
                soundPrefs.edit().putBoolean("sound", enabled).apply()
                text = if (enabled) "🔊 Sons ligados" else "🔇 Sons desligados"
                playTapSound()
            }
        }
        soundToggle = sound
        // The initial label is read from preferences so it matches the stored state when the
        // screen opens.
        sound.text = if (soundPrefs.getBoolean("sound", false)) "🔊 Sons ligados" else "🔇 Sons desligados"
        content.addView(sound, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })

        val points = TextView(this).apply {
            text = "🏆 Pontos dos jogos • carregando saldo..."
            textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(AppTheme.textOn(APP_SURFACE_2))
            setPadding(dp(17), dp(15), dp(17), dp(15))
            background = rounded(APP_SURFACE_2, 17f, this@GamesActivity, APP_RED)
            setOnClickListener {
                // Opens MainActivity with a tab index extra instead of showing the points wallet
                // here.
                startActivity(Intent(this@GamesActivity, MainActivity::class.java).putExtra("tab_index", 5))
            }
        }
        pointsCard = points
        content.addView(points, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(15) })

        filters = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(
            HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                addView(filters)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(11) },
        )
        cards = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(cards)
        setContentView(AppPageChrome.wrap(this, root))
        // This placeholder stays until renderGames or the failure callback clears cards.
        cards.addView(TextView(this).apply {
            text = "Carregando jogos..."
            muted(this, 15f)
            setPadding(dp(18), dp(30), 0, 0)
        })

        // The second lambda receives the parsed response and the third the error; a missing
        // "items" array becomes an empty one, so the grid shows the empty-category message instead
        // of failing.
        Async.run(this, { Api.get(this, "/api/mobile/games.php") }, { response ->
            games = response.optJSONArray("items") ?: JSONArray()
            branded = response.optBoolean("cards_branded", true)
            brandLogoUrl = response.optString("brand_logo_url", "")
            // The hero is redrawn because branded and brandLogoUrl may have changed.
            hero()
            renderFilters()
            renderGames()
        }, {
            cards.removeAllViews()
            cards.addView(TextView(this).apply {
                // Shows the error's own message when there is one, and the fixed text otherwise.
                text = it.message ?: "Não foi possível carregar os jogos."
                setTextColor(APP_TEXT)
                textSize = 15f
            })
        })
    }

    private fun refreshGamePoints() {
        // If onCreate returned early, pointsCard was never assigned, and reading it here would
        // throw UninitializedPropertyAccessException.
        if (!::pointsCard.isInitialized) return
        // Logged-out users get a prompt and no network call.
        if (!Session.isLoggedIn(this)) {
            pointsCard.text = "🏆 Entre na sua conta para ganhar pontos jogando."
            return
        }
        Async.run(this, { Api.get(this, "/api/mobile/game_points.php") }, { response ->
            val points = response.optJSONObject("points") ?: JSONObject()
            pointsCard.text =
                "🏆 ${points.optInt("balance")} pontos  •  ${points.optInt("earned_today")}/${points.optInt("daily_limit")} nas últimas 24h\n" +
                "🎟️ ${points.optInt("redeem_cost")} pontos = ${points.optInt("vip_minutes")} minutos VIP  •  Toque para resgatar no perfil"
        }, { pointsCard.text = "🏆 Sua carteira de pontos fica no Perfil" })
    }

    override fun onStart() {
        super.onStart()
        refreshGamePoints()
    }

    /**
     * Rebuilds the chips from the current games so the highlighted chip always matches category.
     */
    private fun renderFilters() {
        filters.removeAllViews()
        val names = mutableListOf("Todos")
        for (index in 0 until games.length()) {
            val name = games.optJSONObject(index)?.optString("category")
            if (!name.isNullOrBlank() && name !in names) names.add(name)
        }
        names.forEach { name ->
            val value = if (name == "Todos") "" else name
            filters.addView(
                TextView(this).apply {
                    text = name
                    // The selected chip is the one whose value equals category, so exactly one
                    // chip is highlighted while the current category is among the chips.
                    setTextColor(if (category == value) AppTheme.onAccent() else AppTheme.textOn(APP_SURFACE_2))
                    textSize = 13f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    background = rounded(if (category == value) APP_RED else APP_SURFACE_2, 21f, this@GamesActivity)
                    setOnClickListener {
                        playTapSound()
                        category = value
                        // Both views are rebuilt on each tap: the chips to move the highlight, the
                        // grid to apply the filter.
                        renderFilters()
                        renderGames()
                    }
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) },
            )
        }
    }

    private fun renderGames() {
        cards.removeAllViews()
        // Entries that are not JSON objects are skipped; with an empty category every game passes,
        // otherwise only an exact match on "category" passes.
        val filtered = (0 until games.length()).mapNotNull { games.optJSONObject(it) }.filter {
            category.isEmpty() || category == it.optString("category")
        }
        // This also covers a category that is no longer in a reloaded catalogue, which leaves no
        // matches.
        if (filtered.isEmpty()) {
            cards.addView(TextView(this).apply {
                text = "Ainda não há jogos disponíveis nesta categoria."
                muted(this, 15f)
                setPadding(dp(12), dp(25), 0, 0)
            })
            return
        }
        // Splits the list into rows of two, so five games give rows of 2, 2 and 1.
        filtered.chunked(2).forEachIndexed { rowIndex, row ->
            val rowView = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEachIndexed { index, game ->
                val card = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(10), dp(10), dp(10), dp(12))
                    background = rounded(APP_SURFACE, 19f, this@GamesActivity, APP_SURFACE_2)
                    isClickable = true
                    isFocusable = true
                    contentDescription = "Jogar ${game.optString("title")}"
                }
                card.addView(
                    FrameLayout(this).apply {
                        background = rounded(APP_SURFACE_2, 15f, this@GamesActivity)
                        clipToOutline = true
                        addView(
                            ImageView(this@GamesActivity).apply {
                                setImageResource(R.drawable.games_arcade_hero)
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            },
                            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
                        )
                        addView(
                            View(this@GamesActivity).apply { setBackgroundColor(0x60320B48) },
                            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
                        )
                        addView(
                            TextView(this@GamesActivity).apply {
                                // Falls back to a controller emoji when the item has no icon.
                                text = game.optString("icon", "🎮")
                                textSize = 61f
                                gravity = Gravity.CENTER
                                setShadowLayer(dp(9).toFloat(), 0f, dp(6).toFloat(), 0xFF000000.toInt())
                            },
                            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
                        )
                        if (branded) {
                            addView(
                                BrandCards.logo(this@GamesActivity, "Minha Tela", brandLogoUrl),
                                FrameLayout.LayoutParams(dp(34), dp(30), Gravity.TOP or Gravity.START).apply {
                                    leftMargin = dp(8)
                                    topMargin = dp(7)
                                },
                            )
                        }
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(137)),
                )
                // A fixed 51dp height with one ellipsized line keeps every card in a row the same
                // height whatever the title length.
                card.addView(
                    TextView(this).apply {
                        text = game.optString("title")
                        whiteTitle(this, 15f)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        setPadding(dp(2), dp(10), dp(2), 0)
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(51)),
                )
                card.addView(
                    TextView(this).apply {
                        // Any non-zero premium value marks the game as VIP; zero or a missing
                        // field reads as free.
                        text = game.optString("category") + if (game.optInt("premium") != 0) "  ★ VIP" else "  • Grátis"
                        setTextColor(if (game.optInt("premium") != 0) AppTheme.accentOnBackground() else AppTheme.mutedOn(APP_SURFACE))
                        textSize = 11f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setPadding(dp(2), dp(5), dp(1), dp(5))
                        maxLines = 1
                    },
                )
                card.setOnClickListener {
                    playTapSound()
                    // Locked games open the plans screen for logged-in users and the login screen
                    // otherwise; unlocked ones open the player with the slug and title as extras.
                    if (game.optBoolean("locked")) {
                        startActivity(
                            Intent(
                                this,
                                if (Session.isLoggedIn(this)) PlansActivity::class.java else LoginActivity::class.java,
                            ),
                        )
                    } else {
                        startActivity(
                            Intent(this, GamePlayerActivity::class.java)
                                .putExtra("game_slug", game.optString("slug"))
                                .putExtra("game_title", game.optString("title")),
                        )
                    }
                }
                rowView.addView(
                    card,
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        val gap = dp(7)
                        // The first card gets a right margin and the second a left margin, leaving
                        // 14dp between them and none at the outer edges.
                        if (index == 0) rightMargin = gap else leftMargin = gap
                    },
                )
                // Animation delay is based on the card's position in the whole list
                CardMotion.enter(card, rowIndex * 2 + index)
            }
            // A lone last card gets an empty weighted spacer beside it, so it keeps half the row
            // width instead of stretching across it.
            if (row.size == 1) {
                rowView.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
            cards.addView(rowView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
        }
    }
}
