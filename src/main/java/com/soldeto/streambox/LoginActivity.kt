/*
 * Builds a sign-in and registration screen entirely in code, loads optional social sign-in rows
 * from the server, and posts the entered credentials to one of two endpoints. onCreate calls
 * render, which builds the view tree, stores the inputs and buttons in lateinit fields, then
 * paints the tabs and starts the social-config request. The tabs call setRegisterMode, which flips
 * registerMode, shows or hides the register-only fields, and relabels the action button. submit
 * reads registerMode to choose the payload and path; on success it stores the returned token and
 * moves to ProfilesActivity, and on failure it restores the button and shows a dialog or toast.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Starts false, so the screen opens in sign-in mode; submit and its response callbacks read it
     * again when they run.
     */
    private var registerMode = false
    private lateinit var name: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var referralCode: EditText
    private lateinit var loginTab: TextView
    private lateinit var registerTab: TextView
    private lateinit var action: TextView
    private lateinit var socialBox: LinearLayout
    /**
     * Null until the auth_config request succeeds, and reset to null on every loadSocialButtons
     * call, so the Google row can tell "not loaded yet or failed" from "loaded but disabled".
     */
    private var socialConfig: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = APP_BG
        window.navigationBarColor = APP_BG
        render()
    }

    private fun render() {
        val root = ScrollView(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(APP_BG, APP_SURFACE, APP_BG))
            isFillViewport = true
        }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(16), dp(28), dp(28))
        }
        val centered = LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(
                page,
                LinearLayout.LayoutParams(dp((resources.configuration.screenWidthDp - 90).coerceIn(380, 580)), ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        root.addView(centered, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        page.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.ic_streambox_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "Minha Tela"
            },
            LinearLayout.LayoutParams(dp(100), dp(70)).apply { bottomMargin = dp(8) }
        )
        page.addView(
            TextView(this).apply { text = "Minha Tela"; whiteTitle(this, 30f); gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
        )
        page.addView(
            TextView(this).apply { text = getString(R.string.login_tagline); muted(this, 15f); gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16) }
        )

        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        loginTab = modeButton(getString(R.string.login_signin)) { setRegisterMode(false) }
        registerTab = modeButton(getString(R.string.login_register)) { setRegisterMode(true) }
        tabs.addView(loginTab, LinearLayout.LayoutParams(0, dp(49), 1f).apply { rightMargin = dp(5) })
        tabs.addView(registerTab, LinearLayout.LayoutParams(0, dp(49), 1f).apply { leftMargin = dp(5) })
        page.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(18) })

        // Starts hidden because the screen opens in sign-in mode; setRegisterMode toggles it
        // together with referralCode.
        name = field(getString(R.string.login_name), InputType.TYPE_CLASS_TEXT).apply { visibility = View.GONE }
        page.addView(name, fieldParams())
        email = field(getString(R.string.login_email), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        page.addView(email, fieldParams())
        password = field(getString(R.string.login_password), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        page.addView(password, fieldParams())
        referralCode = field(getString(R.string.login_referral), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS).apply { visibility = View.GONE }
        page.addView(referralCode, fieldParams())
        page.addView(
            TextView(this).apply {
                text = getString(R.string.login_trial)
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(9), dp(12), dp(9))
                background = rounded(APP_SURFACE_2, 13f, this@LoginActivity)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) }
        )

        // The label starts as sign-in text and is later rewritten by setRegisterMode and by both
        // submit callbacks.
        action = primaryButton(this, getString(R.string.login_signin)).apply { setOnClickListener { submit() } }
        page.addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(18) })

        socialBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(socialBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })
        page.addView(
            TextView(this).apply {
                text = getString(R.string.login_explore)
                setTextColor(APP_MUTED)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(14), dp(8), dp(14))
                // Continues without an account; finish removes this screen from the back stack so
                // Back does not return to it.
                setOnClickListener {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        )

        page.addView(
            TextView(this).apply {
                text = "🌐  ${getString(R.string.profile_language)}"
                setTextColor(APP_TEXT)
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(9), dp(15), dp(9), dp(15))
                setOnClickListener {
                    AlertDialog.Builder(this@LoginActivity)
                        .setTitle(getString(R.string.profile_language))
                        .setSingleChoiceItems(AppLanguage.nativeNames, AppLanguage.tags.indexOf(AppLanguage.selected(this@LoginActivity)).coerceAtLeast(0)) { dialog, which ->
                            dialog.dismiss()
                            // The dialog is dismissed before the choice is applied, so it is
                            // already gone before AppLanguage.choose runs.
                            AppLanguage.choose(this@LoginActivity, AppLanguage.tags[which])
                        }
                        .setNegativeButton(getString(R.string.action_close), null)
                        .show()
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        setContentView(root)
        // Called once every view exists, so both tabs get their initial colours; before this they
        // have no background.
        updateModeButtons()
        loadSocialButtons()
    }

    private fun modeButton(label: String, click: () -> Unit): TextView =
        TextView(this).apply {
            text = label
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            setOnClickListener { click() }
            // Any focus change on either tab repaints both, so a focused tab that is not the
            // current mode gets its own colour, and losing focus returns it to the plain surface.
            setOnFocusChangeListener { _, _ -> updateModeButtons() }
        }

    private fun updateModeButtons() {
        // The focus listener is attached while loginTab is assigned on the line before
        // registerTab, so this guard stops a repaint from touching a property that is not set yet.
        if (!::loginTab.isInitialized || !::registerTab.isInitialized) return
        loginTab.background = rounded(
            when {
                !registerMode -> APP_RED
                loginTab.hasFocus() -> 0xFF82232A.toInt()
                else -> APP_SURFACE_2
            },
            0f,
            this
        )
        registerTab.background = rounded(
            when {
                registerMode -> APP_RED
                registerTab.hasFocus() -> 0xFF82232A.toInt()
                else -> APP_SURFACE_2
            },
            0f,
            this
        )
        loginTab.contentDescription = "Entrar com sua conta"
        registerTab.contentDescription = "Criar uma conta Minha Tela"
    }

    private fun loadSocialButtons() {
        // Clearing the config and the rows first lets a repeated call rebuild the list without
        // duplicate rows.
        socialConfig = null
        socialBox.removeAllViews()
        // The Google row is always added before the request, so it appears at once; its click
        // checks socialConfig at tap time, not when the row was built.
        addLogin(getString(R.string.login_google), "G", 0xFF3B336D.toInt()) {
            val cfg = socialConfig
            when {
                cfg == null -> Toast.makeText(this, "Não foi possível carregar o login Google. Confira sua conexão e o servidor.", Toast.LENGTH_LONG).show()
                !cfg.optBoolean("google") -> Toast.makeText(this, "Login Google ainda não habilitado. Configure em Admin > Google e telefone.", Toast.LENGTH_LONG).show()
                else -> SocialAuth.google(this, cfg)
            }
        }
        // The request result becomes socialConfig; the empty error handler leaves it null, so a
        // later Google tap shows the connection message.
        Async.run(this, {
            Api.get(this, "/api/mobile/auth_config.php")
        }, { cfg ->
            socialConfig = cfg
            // The phone row is added only after a successful response with "phone" true, so it
            // always comes after the Google row.
            if (cfg.optBoolean("phone")) {
                addLogin(getString(R.string.login_phone), "☎", 0xFF174D5D.toInt()) {
                    SocialAuth.phone(this, cfg)
                }
            }
        }) { }
    }

    /**
     * Builds one tappable row (a round glyph badge plus a label filling the remaining width) and
     * appends it to socialBox; click is run on each tap.
     */
    private fun addLogin(label: String, glyph: String, color: Int, click: () -> Unit) {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(9), dp(15), dp(9))
            background = rounded(APP_SURFACE_2, 0f, this@LoginActivity)
            setOnClickListener { click() }
            isClickable = true
            isFocusable = true
            // Keyboard or remote focus turns the row APP_RED and removing focus restores the
            // surface colour, because the row has no other focus styling.
            setOnFocusChangeListener { _, focused -> background = rounded(if (focused) APP_RED else APP_SURFACE_2, 0f, this@LoginActivity) }
            minimumHeight = dp(59)
        }
        row.addView(
            TextView(this).apply {
                text = glyph
                textSize = 23f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = rounded(0x553E275C, 18f, this@LoginActivity)
            },
            LinearLayout.LayoutParams(dp(42), dp(42))
        )
        row.addView(
            TextView(this).apply { text = label; textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); setPadding(dp(13), 0, 0, 0) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        socialBox.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(13) })
    }

    /**
     * All inputs share this styling; only hint and inputType differ, and inputType decides the
     * keyboard and masking, such as hidden password text.
     */
    private fun field(hint: String, type: Int): EditText =
        EditText(this).apply {
            this.hint = hint
            setHintTextColor(APP_MUTED)
            setTextColor(APP_TEXT)
            textSize = 16f
            inputType = type
            setPadding(dp(16), dp(15), dp(16), dp(15))
            background = rounded(APP_SURFACE, 8f, this@LoginActivity, 0xFF2A2D34.toInt())
        }

    private fun fieldParams() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) }

    /**
     * The only place that changes registerMode; it keeps field visibility, the action label and
     * tab colours in step with it.
     */
    private fun setRegisterMode(register: Boolean) {
        registerMode = register
        name.visibility = if (register) View.VISIBLE else View.GONE
        referralCode.visibility = if (register) View.VISIBLE else View.GONE
        action.text = getString(if (register) R.string.login_register else R.string.login_signin)
        updateModeButtons()
    }

    private fun submit() {
        val e = email.text.toString().trim()
        val p = password.text.toString()
        // The email and name are trimmed but the password is not, so spaces at either end of a
        // password are kept. The name is required only in register mode, and the referral code is never
        // required.
        if (e.isBlank() || p.isBlank() || (registerMode && name.text.toString().trim().isBlank())) {
            Toast.makeText(this, getString(R.string.login_fill), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops repeat submits while the request is pending; both callbacks
        // turn it back on before doing anything else.
        action.isEnabled = false
        action.text = getString(R.string.login_wait)
        val body = JSONObject()
            .put("email", e)
            .put("password", p)
            .put("device_id", Device.id(this))
            .put("device_name", Device.displayName())
            .put("device_type", Device.deviceType())
        // Name and referral code are sent only when registering; an empty referral field is sent
        // as an empty string rather than being left out.
        if (registerMode) {
            body.put("name", name.text.toString().trim())
            body.put("referral_code", referralCode.text.toString().trim())
        }
        // Both endpoints get the same device fields; only the register one also gets name and
        // referral_code.
        val path = if (registerMode) "/api/mobile/register.php" else "/api/mobile/login.php"
        Async.run(this, {
            Api.post(this, path, body)
        }, { json ->
            action.isEnabled = true
            action.text = getString(if (registerMode) R.string.login_register else R.string.login_signin)
            // A response without a usable token counts as a failure even though the request
            // succeeded, and the user stays on this screen.
            val token = json.optString("token").trim()
            if (token.isBlank()) {
                Toast.makeText(this, "O servidor não devolveu a sessão do usuário.", Toast.LENGTH_LONG).show()
                return@run
            }
            // The token is saved before PushManager.syncToken and before the next screen opens, so
            // both can find the stored session; finish drops the login screen from the back stack.
            Session.setToken(this, token)
            PushManager.syncToken(this)
            startActivity(Intent(this, ProfilesActivity::class.java))
            finish()
        }) err@{ error ->
            action.isEnabled = true
            action.text = getString(if (registerMode) R.string.login_register else R.string.login_signin)
            // The server message is used when present, with a generic failure string as fallback;
            // it feeds both the dialogs and the toast below.
            val message = error.message ?: getString(R.string.login_failed)
            // A 409 whose payload error_code is "screen_limit_reached" gets its own dialog, and
            // return@err skips the register-mode check and toast below. A 409 with another code,
            // or a non-ApiException, falls through.
            if (error is ApiException && error.status == 409 && error.payload?.optString("error_code") == "screen_limit_reached") {
                AlertDialog.Builder(this)
                    .setTitle("Limite de telas atingido")
                    .setMessage(message)
                    .setPositiveButton("Entendi", null)
                    .show()
                return@err
            }
            // In register mode, a message containing "aparelho" or "dispositivo" in any letter
            // case gets a dialog whose "Entrar" button switches to sign-in mode while keeping the
            // typed email and password. Any other error becomes a long toast.
            if (registerMode && (message.contains("aparelho", true) || message.contains("dispositivo", true))) {
                AlertDialog.Builder(this)
                    .setTitle("Já existe uma conta neste aparelho")
                    .setMessage("Você pode entrar em qualquer conta já cadastrada, mas não criar outra neste aparelho. Acesse com o e-mail e a senha da sua conta existente.")
                    .setPositiveButton("Entrar") { _, _ -> setRegisterMode(false) }
                    .setNegativeButton("Fechar", null)
                    .show()
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }

}
