/*
 * A community screen with two tabs, both built in code: a live chat and a form for asking the team
 * for content. onCreate checks the kids restriction, login and the device's chat preference, then
 * builds both panels, may show a football notice and force-loads messages. While the activity is
 * resumed, a main-thread Handler polls the chat. loadMessages, send and sendRequest each skip a
 * call while their own request is in flight, and each callback clears that flag on success and on
 * error. switch shows one panel, restyles the tab items by their index and reloads that tab's
 * data.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class CommunityActivity : AppCompatActivity() {

    /**
     * Holds "chat" or "requests", set by switch; the poll reloads only while it is "chat".
     */
    private var tab = "chat"
    /**
     * Id of the message being answered, sent as reply_to_id; 0 means no reply. The Responder link
     * sets it, and tapping replyLine or a successful send clears it.
     */
    private var replyId = 0L
    /**
     * Image attached to the next message; null makes send post text only.
     */
    private var pendingImage: Uri? = null
    private var fetching = false
    private var sending = false
    private var requesting = false
    /**
     * The views below are set only by buildUi, so nothing may touch them if onCreate returns
     * early.
     */
    private lateinit var messages: LinearLayout
    private lateinit var messageInput: EditText
    private lateinit var replyLine: TextView
    private lateinit var chatScroll: ScrollView
    private lateinit var chatPanel: LinearLayout
    private lateinit var requestsPanel: LinearLayout
    private lateinit var requestList: LinearLayout
    private lateinit var requestType: Spinner
    private lateinit var requestTitle: EditText
    private lateinit var requestYear: EditText
    private lateinit var requestDetails: EditText
    private lateinit var pendingLine: TextView
    private lateinit var matchNoticeHost: LinearLayout
    /**
     * The items array as text from the last rendered load; an unforced load that returns the same
     * text leaves views and scroll position alone.
     */
    private var lastMessagesFingerprint = ""
    private lateinit var titleView: TextView
    private lateinit var sendButton: ImageView
    private lateinit var tabBar: LinearLayout
    /**
     * Bound to the main looper so poll and its reposts run on the UI thread, where the views may
     * be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Refreshes the chat every 8.5 s while the chat tab is shown.
    private val poll = object : Runnable {
        // It reposts itself whatever the tab, so polling keeps running on the requests tab and
        // picks up again when chat is shown; only onPause removes it.
        override fun run() {
            if (tab == "chat") loadMessages(false)
            handler.postDelayed(this, 8500)
        }
    }
    /**
     * A cancelled pick gives null, which also drops any earlier selection; the isInitialized check
     * guards the lateinit line in case a result arrives before buildUi has run.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pendingImage = uri
        if (::pendingLine.isInitialized) pendingLine.text = if (uri == null) "" else "📷 Foto selecionada (até 1,5 MB)"
    }
    /**
     * The avatar uploads as soon as it is picked, with action "avatar"; a cancel does nothing. On
     * success a forced reload redraws every row so the new picture shows.
     */
    private val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            Async.run(this, { Api.postImage(this, "/api/community.php", "avatar", uri) }) { result ->
                if (!result.optBoolean("ok", false)) return@run toast(result.optString("message", "Falha ao enviar"))
                toast("Avatar atualizado!")
                loadMessages(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each gate returns before buildUi, so an early finish leaves the lateinit views unset;
        // onResume checks for this.
        if (blockRestrictedForKids(this)) return
        if (!Session.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        if (!CommunityPreferences.enabled(this)) {
            toast("O chat está oculto neste aparelho. Ative em Conta → Chat e notificações.")
            finish(); return
        }
        AppTheme.styleBars(this)
        buildUi()
        showFootballNotice()
        loadMessages(true)
    }

    /**
     * Removing before posting keeps a single pending poll; the first poll runs 8.5 s after resume,
     * since onCreate makes the first load.
     */
    override fun onResume() {
        super.onResume(); if (::chatPanel.isInitialized) {
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, 8500)
    } }
    /**
     * Stops the poll so nothing is fetched while the screen is hidden.
     */
    override fun onPause() { handler.removeCallbacks(poll); super.onPause() }

    /**
     * Base text view used by every label and by the button helper.
     */
    private fun text(value: String, size: Float = 14f, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(APP_TEXT); if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun button(value: String, onClick: () -> Unit) = text(value, 13f, true).apply {
        gravity = Gravity.CENTER; setTextColor(AppTheme.onAccent()); setPadding(dp(12), dp(10), dp(12), dp(10)); background = rounded(APP_RED, 13f, this@CommunityActivity); setOnClickListener { onClick() }
    }

    /**
     * With accent the icon gets the red background and the onAccent tint; otherwise a surface
     * background and the text colour.
     */
    private fun iconButton(icon: Int, description: String, accent: Boolean = false, onClick: () -> Unit) =
        ImageView(this).apply {
            setImageResource(icon)
            imageTintList = android.content.res.ColorStateList.valueOf(if (accent) AppTheme.onAccent() else APP_TEXT)
            setPadding(dp(11), dp(11), dp(11), dp(11))
            background = rounded(if (accent) APP_RED else APP_SURFACE_2, 5f, this@CommunityActivity)
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /**
     * A field with more than one line grows to at most 5 lines.
     */
    private fun field(hint: String, minLines: Int = 1) = EditText(this).apply {
        this.hint = hint; setTextColor(APP_TEXT); setHintTextColor(APP_MUTED); textSize = 14f; this.minLines = minLines; if (minLines > 1) maxLines = 5; setPadding(dp(12), dp(11), dp(12), dp(11)); background = rounded(APP_SURFACE_2, 11f, this@CommunityActivity)
    }

    /**
     * Full width, wrapped height, with a top margin in dp (7 by default).
     */
    private fun spaced(vertical: Int = 7) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(vertical) }

    /**
     * Returns Unit, so callers can write return toast(...) to show a message and leave in one
     * step.
     */
    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * The root stacks a header card, the tab bar, the chat panel and the requests panel; both
     * panels take weight 1, and only one is visible at a time.
     */
    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(APP_BG) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(17), dp(16), dp(17), dp(16)); background = rounded(APP_SURFACE, 20f, this@CommunityActivity, APP_RED)
            addView(LinearLayout(this@CommunityActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(this@CommunityActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    // Kept in a field so loadMessages can replace the title with the server's
                    // banner_title.
                    titleView = text("Comunidade Minha Tela", 20f, true)
                    addView(titleView); addView(text("Converse com a comunidade em tempo real", 12f).apply { setTextColor(APP_MUTED) }, spaced(3))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    iconButton(R.drawable.ic_settings, "Configurar chat e notificações") {
                        // If the user turns the chat off in the settings dialog, the screen
                        // closes.
                        CommunityPreferences.showSettings(this@CommunityActivity) {
                            if (!CommunityPreferences.enabled(this@CommunityActivity)) finish()
                        }
                    },
                    LinearLayout.LayoutParams(dp(42), dp(42)),
                )
            })
            addView(text("🌐 Idioma  •  disponível em Conta → Idioma / Language", 11f).apply {
                setTextColor(APP_MUTED); setPadding(0, dp(10), 0, 0); setOnClickListener { AppLanguage.showPicker(this@CommunityActivity) }
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(10), dp(8), dp(10), dp(5)) })

        // Child order matters: switch treats child 0 as the chat tab, and inside each item child 0
        // as the icon and child 1 as the label.
        tabBar = LinearLayout(this)
        root.addView(tabBar.apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(11), dp(4), dp(11), dp(4))
            // Builds the first look of an item; switch later applies the same colours and weight
            // to restyle it.
            fun tabItem(label: String, icon: Int, selected: Boolean, onClick: () -> Unit) = LinearLayout(this@CommunityActivity).apply {
                gravity = Gravity.CENTER; orientation = LinearLayout.HORIZONTAL
                background = rounded(if (selected) APP_SURFACE_2 else APP_BG, 4f, this@CommunityActivity)
                addView(ImageView(this@CommunityActivity).apply { setImageResource(icon); imageTintList = android.content.res.ColorStateList.valueOf(if (selected) APP_RED else APP_MUTED) }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(9) })
                addView(text(label, 13f, selected).apply { setTextColor(if (selected) APP_TEXT else APP_MUTED) })
                setOnClickListener { onClick() }
            }
            addView(tabItem("Conversas", R.drawable.ic_chat, true) { switch("chat") }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(7) })
            addView(tabItem("Pedidos", R.drawable.ic_outline_movie, false) { switch("requests") }, LinearLayout.LayoutParams(0, dp(46), 1f))
        })

        // Top to bottom: header with the avatar button, match notice, scrolling messages and the
        // composer.
        chatPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        chatPanel.addView(LinearLayout(this).apply {
            setPadding(dp(13), dp(11), dp(13), dp(10)); gravity = Gravity.CENTER_VERTICAL
            addView(text("● Conversa ao vivo", 14f, true).apply { setTextColor(APP_TEXT) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(iconButton(R.drawable.ic_user, "Alterar foto do perfil") { avatarPicker.launch("image/*") }, LinearLayout.LayoutParams(dp(43), dp(43)))
        })
        // Stays hidden until showFootballNotice finds a notice with a match.
        matchNoticeHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        chatPanel.addView(matchNoticeHost, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = dp(12); rightMargin = dp(12); bottomMargin = dp(4) })
        chatScroll = ScrollView(this)
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(5), dp(12), dp(16)) }
        // The ScrollView takes the spare height, which keeps the composer at the bottom.
        chatScroll.addView(messages); chatPanel.addView(chatScroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        chatPanel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(12)); background = rounded(APP_SURFACE, 18f, this@CommunityActivity, APP_SURFACE_2)
            // Tapping the reply line cancels the reply.
            replyLine = text("", 12f).apply { visibility = View.GONE; setTextColor(APP_MUTED); setOnClickListener { replyId = 0L; visibility = View.GONE } }
            addView(replyLine)
            // The emoji row starts hidden and is toggled by the emoji button; tapping an emoji
            // appends it at the end of the message text.
            val emojis = LinearLayout(this@CommunityActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
                listOf("😀", "❤️", "👏", "😂", "🔥", "✨").forEach { emoji -> addView(text(emoji, 22f).apply { setPadding(dp(6), dp(5), dp(6), dp(5)); setOnClickListener { messageInput.append(emoji) } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
            }
            addView(emojis)
            // Created here but added inside inputRow below, so pendingLine sits above the input
            // row.
            messageInput = field("Mensagem...", 1).apply { minHeight = dp(47) }
            pendingLine = text("", 11f).apply { setTextColor(APP_MUTED) }; addView(pendingLine)
            val inputRow = LinearLayout(this@CommunityActivity).apply {
                gravity = Gravity.CENTER_VERTICAL; orientation = LinearLayout.HORIZONTAL
                addView(iconButton(R.drawable.ic_emoji_face, "Abrir emojis") { emojis.visibility = if (emojis.visibility == View.VISIBLE) View.GONE else View.VISIBLE }, LinearLayout.LayoutParams(dp(42), dp(44)).apply { rightMargin = dp(5) })
                addView(iconButton(R.drawable.ic_photo_add, "Anexar imagem") { imagePicker.launch("image/*") }, LinearLayout.LayoutParams(dp(42), dp(44)).apply { rightMargin = dp(6) })
                addView(messageInput, LinearLayout.LayoutParams(0, dp(48), 1f).apply { rightMargin = dp(6) })
                // Kept in a field so send can disable and dim it while a message is going out.
                sendButton = iconButton(R.drawable.ic_send_arrow, "Enviar mensagem", true) { send() }
                addView(sendButton, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
            addView(inputRow, spaced(5))
        })
        root.addView(chatPanel, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Starts hidden to match the initial tab value "chat".
        requestsPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val scroll = ScrollView(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(13), dp(12), dp(13), dp(20)) }
        list.addView(text("Peça um filme, série ou Dorama", 18f, true))
        // The order of these labels must match the types list in sendRequest, which maps the
        // selected position to the value sent.
        requestType = Spinner(this).apply { adapter = ArrayAdapter(this@CommunityActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Filme", "Série", "Dorama", "Música", "Outro")) }
        list.addView(requestType, spaced())
        requestTitle = field("Título do conteúdo"); list.addView(requestTitle, spaced())
        requestYear = field("Ano (opcional)").apply { inputType = InputType.TYPE_CLASS_NUMBER }; list.addView(requestYear, spaced())
        requestDetails = field("Informações adicionais", 3); list.addView(requestDetails, spaced())
        list.addView(button("Enviar pedido à equipe") { sendRequest() }, spaced(9))
        list.addView(text("Meus pedidos", 17f, true), spaced(18))
        requestList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; list.addView(requestList, spaced())
        scroll.addView(list); requestsPanel.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(requestsPanel, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(AppPageChrome.wrap(this, root))
    }

    /**
     * Runs on every tab tap, including the tab already shown, so tapping it reloads that tab.
     */
    private fun switch(value: String) {
        tab = value
        chatPanel.visibility = if (value == "chat") View.VISIBLE else View.GONE
        requestsPanel.visibility = if (value == "requests") View.VISIBLE else View.GONE
        // The chosen tab takes the selected look that the chat tab is built with; the other one the plain look.
        for (k in 0 until tabBar.childCount) (tabBar.getChildAt(k) as LinearLayout).let { item ->
            val selected = (k == 0) == (value == "chat")
            item.background = rounded(if (selected) APP_SURFACE_2 else APP_BG, 4f, this)
            (item.getChildAt(0) as ImageView).imageTintList = android.content.res.ColorStateList.valueOf(if (selected) APP_RED else APP_MUTED)
            (item.getChildAt(1) as TextView).apply { setTextColor(if (selected) APP_TEXT else APP_MUTED); typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        }
        // The chat load is forced so it always redraws, scrolls to the end and shows a toast on
        // failure.
        if (value == "chat") loadMessages(true) else loadRequests()
    }

    /**
     * Shows only the first feed item that FootballLogoRow.fromNotice turns into a match.
     * removeAllViews runs before the views are added, so the notice never stacks; on error the
     * empty handler leaves the host hidden.
     */
    private fun showFootballNotice() {
        if (!AppModuleFlags.enabled(this, "football")) return
        Async.run(this, { Api.get(this, "/api/mobile/notifications.php?mode=feed") }, { response ->
            val items = response.optJSONArray("items") ?: return@run
            for (i in 0 until items.length()) {
                val notice = items.optJSONObject(i) ?: continue
                val match = FootballLogoRow.fromNotice(notice) ?: continue
                matchNoticeHost.removeAllViews()
                matchNoticeHost.visibility = View.VISIBLE
                matchNoticeHost.addView(text("⚽  Último jogo da comunidade", 12f, true).apply { setTextColor(APP_RED) })
                matchNoticeHost.addView(
                    FootballLogoRow.create(this, match, true),
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) },
                )
                matchNoticeHost.setPadding(dp(9), dp(9), dp(9), dp(9))
                matchNoticeHost.background = rounded(APP_SURFACE_2, 5f, this)
                matchNoticeHost.setOnClickListener {
                    // optInt gives 0 when the id is missing, and then a tap does nothing.
                    val id = match.optInt("id")
                    if (id > 0) startActivity(Intent(this, FootballMatchActivity::class.java)
                        .putExtra("match_id", id)
                        .putExtra("match_json", match.toString()))
                }
                break
            }
        }, { })
    }

    /**
     * Prefers created_at_ms, formatted with the default locale and time zone. Without it,
     * created_at is cut to its last 8 characters and then the first 5 of those, so text ending in
     * "14:32:10" shows "14:32".
     */
    private fun chatLocalTime(item: JSONObject): String {
        val millis = item.optLong("created_at_ms", 0L)
        if (millis <= 0L) return item.optString("created_at").takeLast(8).take(5)
        val format = SimpleDateFormat("dd/MM • HH:mm", Locale.getDefault())
        return format.format(Date(millis))
    }

    /**
     * A row counts as your own when user_id equals me. Your own messages sit at the end with no
     * avatar and a 57 dp left margin; other people's show an avatar on the left.
     */
    private fun messageRow(item: JSONObject, me: Int) = LinearLayout(this).apply {
        val own = item.optInt("user_id") == me
        orientation = LinearLayout.HORIZONTAL
        gravity = if (own) Gravity.END else Gravity.START
        setPadding(0, dp(5), 0, dp(5))
        val avatar = ImageView(this@CommunityActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_user)
            background = rounded(APP_SURFACE_2, 20f, this@CommunityActivity)
            clipToOutline = true
            // The ic_user icon shows until ImageLoader fills in the avatar.
            ImageLoader.load(item.optString("avatar_url"), this)
        }
        if (!own) addView(avatar, LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(7) })
        addView(LinearLayout(this@CommunityActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(11), dp(9), dp(11), dp(9))
            background = rounded(if (own) APP_SURFACE_2 else APP_SURFACE, 17f, this@CommunityActivity, if (own) APP_RED else APP_SURFACE_2)
            addView(text((if (own) "Você" else item.optString("author", "Participante")) + "  •  " + chatLocalTime(item), 11f, true).apply { setTextColor(if (own) APP_RED else APP_MUTED) })
            if (item.optLong("reply_to_id") > 0) {
                // The quoted reply is cut to its first 100 characters.
                addView(text("↩ ${item.optString("reply_author")}: ${item.optString("reply_body").take(100)}", 11f).apply { setTextColor(APP_MUTED) }, spaced(3))
            }
            if (item.optString("body").isNotBlank()) addView(text(item.optString("body"), 14f), spaced(5))
            // An image is shown only when its URL starts with "http", which covers https too.
            item.optString("image_url").takeIf { it.startsWith("http") }?.let { url ->
                addView(
                    ImageView(this@CommunityActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        ImageLoader.load(url, this)
                    },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(178)).apply { topMargin = dp(7) },
                )
            }
            // Sets the reply target, shows the cancel line and focuses the input; the next send
            // carries this id.
            addView(text("↩ Responder", 11f).apply { setTextColor(APP_RED); setPadding(0, dp(7), 0, 0); setOnClickListener { replyId = item.optLong("id"); replyLine.visibility = View.VISIBLE; replyLine.text = "Respondendo a ${item.optString("author")}  ×  (toque para cancelar)"; messageInput.requestFocus() } })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (own) leftMargin = dp(57) else rightMargin = dp(16) })
    }

    /**
     * force makes it redraw even when nothing changed, jump to the bottom and show a toast on
     * error. Unforced poll calls stay silent.
     */
    private fun loadMessages(force: Boolean) {
        if (fetching) return
        fetching = true
        Async.run(this, { Api.get(this, "/api/community.php?action=messages") }, { response ->
            fetching = false
            val items = response.optJSONArray("items")
            val me = response.optInt("me")
            response.optJSONObject("ui")?.optString("banner_title")?.takeIf { it.isNotBlank() }?.let { titleView.text = "💬 $it" }
            // A response with no items array leaves the current messages on screen.
            if (items != null) {
                val fingerprint = items.toString()
                if (!force && fingerprint == lastMessagesFingerprint) return@run
                lastMessagesFingerprint = fingerprint
                val previousCount = messages.childCount
                // At bottom means within 95 dp of the end. With scrollY 1000, height 800 and
                // content 1850: 1800 >= 1755 gives true. With no child it counts as at bottom.
                val wasAtBottom = chatScroll.getChildAt(0)?.let {
                    chatScroll.scrollY + chatScroll.height >= it.height - dp(95)
                } ?: true
                val previousScroll = chatScroll.scrollY
                messages.removeAllViews()
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    messages.addView(messageRow(item, me))
                }
                if (items.length() == 0) messages.addView(text("Comece a conversa!", 14f))
                // Jump to the newest message unless the reader has scrolled up to read older ones.
                if (force || wasAtBottom || items.length() != previousCount && previousScroll == 0) {
                    // Posted so the scroll runs after the new rows have been laid out.
                    chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
                } else {
                    chatScroll.post { chatScroll.scrollTo(0, previousScroll) }
                }
            }
        }) { error -> fetching = false; if (force) toast(error.message ?: "Chat indisponível") }
    }

    /**
     * Body, image and reply are copied before the async call, so later edits don't change what is
     * sent, and the success path can tell whether the user changed them meanwhile.
     */
    private fun send() {
        if (sending) return
        val body = messageInput.text.toString().trim()
        val image = pendingImage
        val reply = replyId
        // A message needs text or an image; blank text with no image is refused.
        if (body.isBlank() && image == null) return toast("Escreva algo ou selecione uma imagem.")
        sending = true
        sendButton.isEnabled = false
        sendButton.alpha = 0.5f
        Async.run(this, {
            // With an image the message goes as a multipart upload, with body and reply as
            // strings; otherwise as JSON, with reply_to_id 0 when there is no reply.
            if (image != null) Api.postImage(this, "/api/community.php", "send", image, mapOf("body" to body, "reply_to_id" to reply.toString()))
            else Api.post(this, "/api/community.php", JSONObject().put("action", "send").put("body", body).put("reply_to_id", reply))
        }, { result ->
            sending = false
            sendButton.isEnabled = true
            sendButton.alpha = 1f
            // On failure the text, image and reply all stay so the user can retry.
            if (!result.optBoolean("ok", false)) return@run toast(result.optString("message", "Falha ao enviar"))
            // Clearing happens only after a confirmed ok, and only for what was sent: text, image or
            // reply changed during the send stay. The forced reload then scrolls to the new message.
            if (messageInput.text.toString().trim() == body) messageInput.text.clear()
            if (pendingImage == image) { pendingImage = null; pendingLine.text = "" }
            if (replyId == reply) { replyId = 0; replyLine.visibility = View.GONE }
            loadMessages(true)
        }, { error ->
            sending = false
            sendButton.isEnabled = true
            sendButton.alpha = 1f
            toast(error.message ?: "Não foi possível enviar. Tente novamente.")
        })
    }

    /**
     * The title must have at least 2 characters after trimming, and this is checked before the
     * busy flag.
     */
    private fun sendRequest() {
        val title = requestTitle.text.toString().trim()
        if (title.length < 2) return toast("Informe o nome do conteúdo.")
        // Blocks a second post of the same request while one is in flight.
        if (requesting) return
        requesting = true
        // Year and details are captured with the title, so the form can be compared with what was sent.
        val year = requestYear.text.toString(); val details = requestDetails.text.toString().trim()
        // Index-aligned with the spinner labels; coerceIn keeps the index inside the list, so a
        // position of -1 becomes 0, "movie".
        val types = listOf("movie", "series", "dorama", "music", "other")
        Async.run(this, {
            // A blank or non-numeric year is sent as 0.
            Api.post(this, "/api/community.php", JSONObject().put("action", "request").put("media_type", types[requestType.selectedItemPosition.coerceIn(0, 4)]).put("title", title).put("release_year", year.toIntOrNull() ?: 0).put("details", details))
        }, { response ->
            requesting = false
            if (!response.optBoolean("ok", false)) return@run toast(response.optString("message"))
            // The form is cleared only while it still holds what was sent; a request typed during the send stays.
            if (requestTitle.text.toString().trim() == title && requestYear.text.toString() == year && requestDetails.text.toString().trim() == details) { requestTitle.text.clear(); requestYear.text.clear(); requestDetails.text.clear() }
            toast("Pedido enviado!"); loadRequests()
        }, { error -> requesting = false; toast(error.message ?: "Erro inesperado.") })
    }

    /**
     * There is no busy flag; each response clears requestList and redraws it.
     */
    private fun loadRequests() {
        Async.run(this, { Api.get(this, "/api/community.php?action=requests") }, { response ->
            val items = response.optJSONArray("items"); requestList.removeAllViews()
            // A missing or empty list shows a single placeholder line.
            if (items == null || items.length() == 0) return@run requestList.addView(text("Nenhum pedido ainda."))
            val labels = mapOf("pending" to "Pendente", "reviewing" to "Em análise", "approved" to "Aprovado", "added" to "Publicado", "rejected" to "Não atendido")
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                requestList.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(11), dp(12), dp(11)); background = rounded(APP_SURFACE, 12f, this@CommunityActivity)
                    addView(text(item.optString("title"), 15f, true))
                    // A status missing from the map shows as Pendente.
                    addView(text(labels[item.optString("status")] ?: "Pendente", 12f).apply { setTextColor(APP_RED) }, spaced(4))
                    // The team's note is shown only when it isn't blank.
                    if (item.optString("admin_note").isNotBlank()) addView(text("Equipe: " + item.optString("admin_note"), 12f), spaced(5))
                }, spaced(7))
            }
        }) { error -> toast(error.message ?: "Não foi possível carregar pedidos") }
    }
}
