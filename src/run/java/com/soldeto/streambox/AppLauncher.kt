package com.soldeto.streambox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
 * true/false booleans), launch.login ("email:password", signs in first), launch.wait (ms, default 4000).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR-w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val server = StubServer.start()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        Session.setBaseUrl(app, server.httpsBase())
        System.getProperty("launch.login").orEmpty().takeIf { ":" in it }?.let {
            val (email, password) = it.split(":", limit = 2)
            val answer = Api.post(app, "/api/mobile/login.php", org.json.JSONObject().put("email", email).put("password", password)
                .put("device_id", Device.id(app)).put("device_name", "launcher").put("device_type", Device.deviceType()))
            Session.setToken(app, answer.optString("token"))
        }
        val name = System.getProperty("launch.activity").orEmpty().ifBlank { "MainActivity" }
        val intent = Intent(app, Class.forName("com.soldeto.streambox.$name"))
        System.getProperty("launch.extras").orEmpty().split(",").filter { "=" in it }.forEach {
            val (k, v) = it.split("=", limit = 2)
            when { v.toLongOrNull() != null -> intent.putExtra(k, v.toLong()); v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean()); else -> intent.putExtra(k, v) }
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) } as Class<Activity>, intent).setup()
        val until = System.currentTimeMillis() + (System.getProperty("launch.wait")?.toLongOrNull() ?: 4000L)
        while (System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val activity = controller.get()
        val started = shadowOf(activity).nextStartedActivity
        val root = activity.window.decorView
        println("=== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""} ===")
        texts(root).forEach { println(it) }
        started?.let { println("=== started: ${it.component?.className ?: it.action} ${it.extras?.keySet()?.joinToString { k -> "$k=${it.extras?.get(k)}" } ?: ""}") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("launch.png") ?: "target/screen-$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: $file")
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace("\n", " / "))
        else -> emptyList()
    }
}
