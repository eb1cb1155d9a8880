/*
 * Shared helpers for the Robolectric tests: view-tree searches, typing and tapping by text, and
 * AppTest, the base class the tests extend. Each test gets its own StubServer with Session pointed
 * at it. login and subscribe prepare accounts directly, and launch builds activities. settled and
 * waitUntil spin the main looper while the app's threads answer through Async, so assertions see
 * handled results. texts, screen, findText and click read and press what is on screen.
 */
package com.soldeto.streambox

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soldeto.streambox.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Depth-first and pre-order: the view itself comes first, then each child's subtree in order.
 */
internal fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * Throws NoSuchElementException when no EditText has exactly that hint.
 */
internal fun View.edit(hint: String) = all().filterIsInstance<EditText>().first { it.hint == hint }
internal fun Activity.edit(hint: String) = window.decorView.edit(hint)
/** Clicks the last view whose whole text is [text] (the button, when a title shares it). */
internal fun Activity.tap(text: String) = window.decorView.all().filterIsInstance<TextView>().last { it.text.toString() == text }.performClick()
/**
 * Fails with a ClassCastException if the latest dialog is not an AlertDialog.
 */
internal fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Base of the app's tests: a fresh stand-in content server for each test, and helpers to wait on the app's threads. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        // The cached theme sets night mode before any activity starts, as the app does at launch.
        AppTheme.loadFromCache(app)
        // FileProvider keeps each authority's roots in a static cache; every test has its own data folder.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StubServer.start()
        Session.setBaseUrl(app, server.httpBase())
    }
    @After fun stopServer() = server.stop()

    /** Signs in through the server's login and stores the token, as LoginActivity does. */
    fun login(email: String, password: String, profileId: Long = 0) {
        // Uses the same fields as the app's sign-in. getString throws if the answer has no token,
        // so a rejected sign-in fails the test here.
        val answer = Api.post(app, "/api/mobile/login.php", JSONObject().put("email", email).put("password", password)
            .put("device_id", Device.id(app)).put("device_name", "test").put("device_type", Device.deviceType()))
        Session.setToken(app, answer.getString("token"))
        // With the default profileId of 0, no profile is stored.
        if (profileId > 0) Session.setProfile(app, profileId, "Perfil")
    }

    /** Makes the seed user [email] a subscriber, as only a test may: the stand-in server starts everyone unpaid. */
    fun subscribe(email: String) {
        // single throws unless exactly one seed user has that email.
        val users = server.state().getJSONArray("users")
        (0 until users.length()).map(users::getJSONObject).single { it.getString("email") == email }
            .put("plan_name", "Premium Anual").put("ends_at", "2099-12-31 23:59:59")
    }

    /** Runs [action], then waits until the threads it started (the app's requests) have ended and their answers are handled. */
    fun <T> settled(action: () -> T): T {
        val before = Thread.getAllStackTraces().keys
        val result = action()
        // Only threads new since the snapshot count, and only default-named ones ("Thread-N"),
        // which is how unnamed threads such as new Thread {} are named.
        val started = (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }
        waitUntil { started.none(Thread::isAlive) }
        // A final idle runs the callbacks those threads posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** Runs the main looper and waits (real threads answer through Async) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 8000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper idles before each test of the condition, so work already posted counts.
            // The timeout is checked after the condition, so success at the deadline still
            // returns.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /**
     * setup drives the activity through create, start and resume, so its views exist when this
     * returns.
     */
    inline fun <reified A : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), A::class.java)): ActivityController<A> =
        Robolectric.buildActivity(A::class.java, intent).setup()

    /** Every visible text under [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Unlike AppLauncher's texts, blank texts and newlines are kept. screen joins them with
        // "\n", so one search can match text that spans neighbouring views.
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
    fun screen(activity: Activity) = texts(activity.window.decorView).joinToString("\n")
    /**
     * Returns the first match in depth-first order, found by containment and regardless of
     * visibility.
     */
    fun findText(view: View, text: String): TextView? = when (view) {
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        is TextView -> view.takeIf { it.text.toString().contains(text) }
        else -> null
    }
    /** Clicks the view showing [text], or its nearest ancestor with a click listener. */
    fun click(activity: Activity, text: String): Boolean {
        var view: View = checkNotNull(findText(activity.window.decorView, text)) { "no \"$text\" on screen" }
        // Walks up to the nearest ancestor with a click listener, or stops at the root; a tile's
        // inner label thus clicks the tile.
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        return view.performClick()
    }
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Each call removes the intent it returns, so repeated calls walk through the started
     * activities in order.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
