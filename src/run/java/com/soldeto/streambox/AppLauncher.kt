/*
 * Runs as a JUnit test under Robolectric so that one screen of the app can be opened and inspected
 * against StubServer. launch points Session at the server and optionally signs in and picks a
 * profile. It then builds the requested activity with extras parsed from system properties and
 * runs the main looper for the wait time. Finally it prints the visible texts and any activity the
 * screen started, and writes a PNG. runUntil waits on the app's background answers, and texts
 * reads the view tree.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.soldeto.streambox.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the stand-in content server in-process, opens an activity of the app
 * under Robolectric against it, waits for its loads, prints the texts on screen and saves a PNG of the screen.
 * Properties: launch.activity (default MainActivity), launch.extras ("key=value,key=value"; numbers become longs,
 * true/false booleans), launch.login ("email:password", signs in first
 * through LoginActivity and the first profile of ProfilesActivity), launch.wait (ms, default 4000).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val server = StubServer.start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Unlike AppTest, which uses httpBase, this points the app at the server's HTTPS address.
        Session.setBaseUrl(app, server.httpsBase())
        // Sign-in runs only when the property contains a colon; otherwise the app is opened as it
        // finds itself.
        System.getProperty("launch.login").orEmpty().takeIf { ":" in it }?.let {
            // Only the user's part: type into LoginActivity and press "Entrar", then press the first profile.
            val (email, password) = it.split(":", limit = 2)
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.edit("E-mail").setText(email); login.edit("Senha").setText(password)
            login.tap("Entrar")
            // A failed sign-in stops the run, with the latest toast as the reason.
            check(runUntil { login.isFinishing }) { "login did not finish: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            // ProfilesActivity is built from the intent that LoginActivity started, so it receives
            // the same extras.
            val profiles = Robolectric.buildActivity(ProfilesActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            // Only render adds a HorizontalScrollView, so its presence means the profiles have
            // been loaded and drawn.
            runUntil { profiles.window.decorView.all().any { v -> v is HorizontalScrollView } }
            ((profiles.window.decorView.all().first { v -> v is HorizontalScrollView } as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
            check(runUntil { profiles.isFinishing }) { "no profile chosen: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            println("=== signed in as $email; the profile choice opened ${shadowOf(profiles).nextStartedActivity?.component?.shortClassName}")
        }
        val name = System.getProperty("launch.activity").orEmpty().ifBlank { "MainActivity" }
        // The short name is resolved inside the app's package. An unknown name throws
        // ClassNotFoundException.
        val intent = Intent(app, Class.forName("com.soldeto.streambox.$name"))
        System.getProperty("launch.extras").orEmpty().split(",").filter { "=" in it }.forEach {
            val (k, v) = it.split("=", limit = 2)
            // Examples: "media_id=2" puts a Long 2, "kids=true" a Boolean, and "q=abc" a String.
            // Entries without "=" were already dropped.
            when { v.toLongOrNull() != null -> intent.putExtra(k, v.toLong()); v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean()); else -> intent.putExtra(k, v) }
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) } as Class<Activity>, intent).setup()
        val until = System.currentTimeMillis() + (System.getProperty("launch.wait")?.toLongOrNull() ?: 4000L)
        // The looper runs for the whole wait time with no early exit, idling every 20 ms so that
        // background answers posted by Async are handled.
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val activity = controller.get()
        // Only the first activity the screen started is reported.
        val started = shadowOf(activity).nextStartedActivity
        val root = activity.window.decorView
        println("=== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""} ===")
        texts(root).forEach { println(it) }
        started?.let { println("=== started: ${it.component?.className ?: it.action} ${it.extras?.keySet()?.joinToString { k -> "$k=${it.extras?.get(k)}" } ?: ""}") }
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the decor
        // view was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The launch.png property overrides the default path target/screen-<activity>.png.
        val file = File(System.getProperty("launch.png") ?: "target/screen-$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $file")
        server.stop()
    }

    /** Runs the main looper (the app's threads answer on it) until [condition] holds or 8 s have passed. */
    private fun runUntil(condition: () -> Boolean): Boolean {
        // Waits at most 8000 ms.
        val until = System.currentTimeMillis() + 8000
        while (!condition() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The condition is evaluated once more and returned, so callers can fail with their own
        // message.
        return condition()
    }

    /**
     * Hidden subtrees are skipped. Newlines become " / " so each text prints on one line, and
     * blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace("\n", " / "))
        else -> emptyList()
    }
}
