/*
 * Shows an update offer described by intent extras, downloads the APK into the cache on a
 * background thread, checks it, and hands it to the Android package installer. The worker thread
 * and the UI share `apkFile` and the `downloading` flag, and the worker posts every view change
 * back through `runOnUiThread`. The primary button's click action is rewired as the flow advances:
 * first download, then install, or retry after a failure. The "later" button and the back gesture
 * both end in `postpone`, which snoozes this version and closes the screen. When the update is
 * mandatory, both of those exits are blocked.
 */
package com.soldeto.streambox

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

class UpdateActivity : AppCompatActivity() {
    /**
     * Extras are read lazily on first use, so a missing extra falls back to its default.
     * `versionCode` defaults to 0 and is used both to name the cached APK and to tag the snooze
     * and install-request records.
     */
    private val versionCode by lazy { intent.getLongExtra("version_code", 0L) }
    private val versionName by lazy { intent.getStringExtra("version_name") ?: "Nova versão" }
    private val changelog by lazy { intent.getStringExtra("changelog").orEmpty() }
    private val mandatory by lazy { intent.getBooleanExtra("mandatory", false) }
    private val sizeBytes by lazy { intent.getLongExtra("size_bytes", 0L) }
    /**
     * The hash is lowercased up front. An empty value means the SHA-256 check is skipped entirely.
     */
    private val expectedSha by lazy { intent.getStringExtra("sha256").orEmpty().lowercase(Locale.ROOT) }
    private val downloadUrl by lazy { intent.getStringExtra("download_url").orEmpty() }
    private lateinit var status: TextView
    private lateinit var primary: TextView
    private lateinit var later: TextView
    private lateinit var progress: ProgressBar
    /**
     * Set only after the downloaded file passes the size and hash checks. `requestInstall` reads
     * it to decide between installing and downloading again.
     */
    private var apkFile: File? = null
    /**
     * Mirrors the last `setBusy` call. The back handler reads it to refuse leaving mid-download.
     */
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = APP_BG
        window.navigationBarColor = APP_BG
        buildUi()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback is always enabled, so it consumes every back press. When the update
                // is mandatory or a download is running, the press simply does nothing and the
                // screen stays open.
                if (!mandatory && !downloading) postpone()
            }
        })
    }

    private fun buildUi() {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(APP_BG)
            isFillViewport = true
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(38), dp(24), dp(38))
        }
        // Content width is the screen width minus 80dp, clamped to 380..730. For example, a 960dp
        // screen gives 880, capped to 730, and a 400dp screen gives 320, raised to 380.
        val widthDp = (resources.configuration.screenWidthDp - 80).coerceIn(380, 730)
        scroll.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(container, LinearLayout.LayoutParams(dp(widthDp), ViewGroup.LayoutParams.WRAP_CONTENT))
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        container.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_streambox_logo)
        }, LinearLayout.LayoutParams(dp(78), dp(78)).apply { bottomMargin = dp(18) })
        container.addView(TextView(this).apply {
            text = "NOVA VERSÃO DISPONÍVEL"
            setTextColor(APP_RED)
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.12f
        }, LinearLayout.LayoutParams(WRAP, WRAP).apply { bottomMargin = dp(8) })
        container.addView(TextView(this).apply {
            text = "Atualize o Minha Tela"
            whiteTitle(28f)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        container.addView(TextView(this).apply {
            // Shows the installed version name next to the offered one.
            text = "${AppVersion.name(this@UpdateActivity)}  →  $versionName"
            setTextColor(APP_MUTED)
            textSize = 14f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply {
            topMargin = dp(7)
            bottomMargin = dp(18)
        })

        if (mandatory) {
            container.addView(TextView(this).apply {
                text = "ATUALIZAÇÃO OBRIGATÓRIA"
                setTextColor(0xFFFFD36A.toInt())
                textSize = 11f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = rounded(0xFF3A2D10.toInt(), 10f, this@UpdateActivity)
                setPadding(dp(14), dp(9), dp(14), dp(9))
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(16) })
        }

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = rounded(APP_SURFACE, 16f, this@UpdateActivity, 0xFF28D237.toInt())
        }
        card.addView(TextView(this).apply {
            text = "O que mudou"
            whiteTitle(18f)
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(9) })
        card.addView(TextView(this).apply {
            text = changelog.ifBlank { "Melhorias, correções e novidades desta versão." }
            setTextColor(0xFFD7DAE1.toInt())
            textSize = 14f
            setLineSpacing(0f, 1.25f)
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        // The size line appears only for a positive advertised size. For example, 15728640 bytes
        // is 15728640/1024/1024 = 15.0, printed as "15,0 MB" because of the pt-BR decimal comma.
        if (sizeBytes > 0L) {
            val mb = String.format(Locale("pt", "BR"), "%.1f MB", sizeBytes / 1024.0 / 1024.0)
            card.addView(TextView(this).apply {
                text = "Tamanho: $mb"
                setTextColor(APP_MUTED)
                textSize = 11f
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
        }
        container.addView(card, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(20) })

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(APP_RED)
        }
        container.addView(progress, LinearLayout.LayoutParams(MATCH, dp(6)).apply { bottomMargin = dp(10) })

        status = TextView(this).apply {
            text = "Pronto para atualizar"
            muted(12f)
            gravity = Gravity.CENTER
        }
        container.addView(status, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(18) })

        // The initial action is to download. Later steps replace this listener rather than adding
        // a second one.
        primary = primaryButton("Baixar e instalar").apply {
            setOnClickListener { startDownload() }
        }
        container.addView(primary, LinearLayout.LayoutParams(MATCH, WRAP))

        later = secondaryButton("Agora não").apply {
            // Hidden for mandatory updates, which together with the back handler leaves installing
            // as the only way forward.
            visibility = if (mandatory) View.GONE else View.VISIBLE
            setOnClickListener { postpone() }
        }
        container.addView(later, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(10) })

        container.addView(TextView(this).apply {
            text = "A instalação é confirmada pelo próprio Android. No primeiro uso, talvez seja necessário permitir que o Minha Tela instale atualizações."
            muted(11f)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(18) })

        setContentView(scroll)
    }

    /**
     * Disabling both buttons while busy stops a second download thread from starting and stops the
     * user from snoozing mid-download.
     */
    private fun setBusy(value: Boolean) {
        downloading = value
        primary.isEnabled = !value
        primary.alpha = if (value) 0.55f else 1.0f
        later.isEnabled = !value
    }

    private fun startDownload() {
        // A blank URL is rejected before the busy state is entered, so the buttons stay usable.
        if (downloadUrl.isBlank()) {
            status.text = "Link da atualização inválido."
            return
        }
        setBusy(true)
        progress.progress = 0
        status.text = "Baixando atualização..."
        primary.text = "Baixando..."
        // Network and file work run on a plain thread, and every view update goes through
        // `runOnUiThread`.
        Thread {
            try {
                val dir = File(cacheDir, "updates").also { it.mkdirs() }
                val target = File(dir, "streambox-$versionCode.apk")
                // Any earlier copy for this version code is removed, so leftover bytes from a
                // previous attempt never mix with the new download.
                if (target.exists()) target.delete()
                val conn = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 20000
                    readTimeout = 60000
                    useCaches = false
                    setRequestProperty("Accept", "application/vnd.android.package-archive")
                    setRequestProperty("User-Agent", "MinhaTelaUpdater/${AppVersion.name(this@UpdateActivity)}")
                }
                // The connection is released on the failure paths too.
                try {
                    val code = conn.responseCode
                    // Any non-2xx status aborts the download. The exception message ends up in the
                    // status line via the outer catch.
                    if (code !in 200..299) throw IllegalStateException("Servidor recusou o download (HTTP $code).")
                    // Fall back to the advertised size when the server sends no content length
                    val total = conn.contentLengthLong.takeIf { it > 0L } ?: sizeBytes
                    conn.inputStream.use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(128 * 1024)
                            var copied = 0L
                            while (true) {
                                val bytes = input.read(buffer)
                                // `read` returns -1 at end of stream. A zero return is also
                                // treated as the end.
                                if (bytes <= 0) break
                                output.write(buffer, 0, bytes)
                                copied += bytes
                                // When neither the content length nor the advertised size is
                                // known, no progress is posted and the bar stays at 0 until it
                                // jumps to 100.
                                if (total > 0L) {
                                    // Example: 5 MB copied of a 20 MB total gives 500/20 = 25%. If
                                    // the server sends more than an undersized advertised total,
                                    // the clamp holds the value at 100.
                                    val pct = ((copied * 100L) / total).toInt().coerceIn(0, 100)
                                    runOnUiThread {
                                        progress.progress = pct
                                        status.text = "Baixando... $pct%"
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
                // A missing file or one under 1024 bytes is treated as a broken download.
                if (!target.isFile || target.length() < 1024L) throw IllegalStateException("O APK baixado está inválido.")
                if (expectedSha.isNotBlank()) {
                    runOnUiThread { status.text = "Verificando segurança do arquivo..." }
                    val actual = sha256(target)
                    // On a mismatch the file is deleted, so `apkFile` stays unset and a later
                    // install attempt starts a fresh download.
                    if (!actual.equals(expectedSha, ignoreCase = true)) {
                        target.delete()
                        throw IllegalStateException("A assinatura SHA-256 do APK não confere.")
                    }
                }
                // Assigned before the UI post so that `requestInstall` finds the file when it
                // runs.
                apkFile = target
                runOnUiThread {
                    progress.progress = 100
                    status.text = "Download concluído. Preparando instalação..."
                    setBusy(false)
                    primary.text = "Instalar agora"
                    primary.setOnClickListener { requestInstall() }
                    // Installation is attempted once automatically. The rewired listener lets the
                    // user retry the installer without downloading again.
                    requestInstall()
                }
            } catch (error: Throwable) {
                runOnUiThread {
                    setBusy(false)
                    primary.text = "Tentar novamente"
                    primary.setOnClickListener { startDownload() }
                    status.text = error.message ?: "Falha ao baixar a atualização."
                }
            }
        }.start()
    }

    private fun requestInstall() {
        val file = apkFile
        // A missing or deleted file sends the flow back to downloading.
        if (file == null || !file.exists()) {
            startDownload()
            return
        }
        // Without the "install unknown apps" permission, this opens that setting for this package
        // under request code 701. `onActivityResult` then resumes the flow.
        if (!packageManager.canRequestPackageInstalls()) {
            status.text = "Autorize o Minha Tela a instalar esta atualização."
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            @Suppress("DEPRECATION")
            startActivityForResult(settings, 701)
            return
        }
        installApk(file)
    }

    private fun installApk(file: File) {
        try {
            // `getUriForFile` throws if the file is not under a path the provider with this
            // authority exposes. That error is caught below and shown in the status line.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. The new-task flag starts
                // the installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            status.text = "Confirme a instalação na tela do Android."
            // The install request is recorded before the installer opens, keyed by `versionCode`.
            UpdateManager.markInstallRequested(this, versionCode)
            startActivity(intent)
        } catch (error: Throwable) {
            status.text = error.message ?: "Não foi possível abrir o instalador do Android."
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the settings screen opened by `requestInstall` is handled here. The permission is
        // rechecked because the result code does not say whether it was granted.
        if (requestCode == 701) {
            if (packageManager.canRequestPackageInstalls()) requestInstall()
            else {
                status.text = "Permissão ainda não liberada. Toque abaixo para abrir a configuração novamente."
                primary.text = "Liberar instalação"
                // Tapping the button calls `requestInstall` again, which reopens the settings
                // screen if the permission is still missing.
                primary.setOnClickListener { requestInstall() }
            }
        }
    }

    private fun postpone() {
        // Records the snooze for this version code, then reports cancellation to the caller before
        // closing.
        UpdateManager.snooze(this, versionCode)
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Streams the file through the digest in 128 KiB chunks, so the whole APK is never held in
     * memory.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val bytes = input.read(buffer)
                if (bytes <= 0) break
                digest.update(buffer, 0, bytes)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. For
        // example, byte -1 is formatted as "ff" and byte 10 as "0a".
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
