/*
 * Checks that profile JSON parses into ProfileModel, that the channel and media adapters fill
 * their badges, progress bars and rank numbers, and that the bottom navigation bar follows the
 * profile and the saved module flags. Each adapter test creates holders against a throwaway
 * FrameLayout parent, binds them by position and then reads the holder's views. The rank test
 * renders the number view into a bitmap so it can look for real pixel colours. The navigation test
 * changes Session and AppModuleFlags between builds, and each build reflects the state saved just
 * before it.
 */
package com.soldeto.streambox

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

class ModelsAndAdaptersTest : AppTest() {
    private fun j(s: String) = JSONObject(s)

    /**
     * Flags are accepted as booleans or as 0/1. In the first case adult_allowed 0 gives false and
     * pin_required 1 gives true. In the second case kids 1 gives true, the missing age_limit is
     * expected to become 18, and the missing avatar and pin fields become "" and false.
     */
    @Test fun profileFlagsReadIntsOrBooleans() {
        assertEquals(ProfileModel(32, "Kids", "yellow", "", true, 10, false, true),
            ProfileModel.from(j("""{"id":32,"name":"Kids","avatar":"yellow","kids":true,"age_limit":10,"adult_allowed":0,"pin_required":1}""")))
        assertEquals(ProfileModel(31, "Karina", "", "/a.png", true, 18, true, false),
            ProfileModel.from(j("""{"id":31,"name":"Karina","avatar_url":"/a.png","kids":1,"adult_allowed":true,"pin_required":false}""")))
    }

    @Test fun adaptersShowBadgesProgressAndRanks() {
        val channels = listOf(ChannelModel(1, "News", "", "", "free", true, "L"), ChannelModel(2, "Cine", "", "Filmes", "", false, "14"))
        var tapped: Any? = null
        val ca = ChannelAdapter(app, channels) { tapped = it }
        val ch = (0..1).map { i -> ca.onCreateViewHolder(FrameLayout(app), 0).also { ca.onBindViewHolder(it, i) } }
        // The free channel is expected to show LIVRE and the other VIP. The first channel has an
        // empty fourth field and its meta reads "TV ao vivo", while "Filmes" shows as given. Each
        // meta is followed by the age rating after a bullet.
        assertEquals(listOf("LIVRE", "TV ao vivo  •  L", "VIP", "Filmes  •  14"), ch.flatMap { listOf(it.badge.text, it.meta.text).map(Any::toString) })
        ch[1].root.performClick(); assertSame(channels[1], tapped)

        val media = listOf(MediaItemModel(1, "A", "", "free", "L", 3, 50), MediaItemModel(2, "B", "", "vip", "16", 11, 150), MediaItemModel(3, "C", "", "vip", "18", 10, 0))
        val ma = MediaAdapter(app, media, true, true) { tapped = it }
        val mh = media.indices.map { i -> ma.onCreateViewHolder(FrameLayout(app), 0).also { ma.onBindViewHolder(it, i) } }
        assertEquals(listOf("GRÁTIS", "VIP", "VIP"), mh.map { it.access.text.toString() })
        assertEquals(listOf("L", "16", "18"), mh.map { it.age.text.toString() })
        // The expected widths fit a 120 dp bar that is filled by percent and clamped at full.
        // Progress 50 gives dp(60), 150 stops at dp(120), and 0 leaves a zero width with the bar
        // GONE.
        assertEquals(listOf(app.dp(60), app.dp(120), 0), mh.map { it.progress.layoutParams.width })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), mh.map { it.progress.visibility })
        // Ranks 3 and 10 show their number, while rank 11 hides it.
        assertEquals(listOf("3", null, "10"), mh.map { h -> h.number.text.toString().takeIf { h.number.visibility == View.VISIBLE } })
        // The tap is asserted only after the main looper has advanced one second, because the
        // click is not expected to reach the callback synchronously.
        mh[0].root.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(media[0], tapped)
    }

    /**
     * Native graphics makes Canvas drawing produce real pixels, which the colour search below
     * depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun rankNumberIsDrawnOutlined() {
        val adapter = MediaAdapter(app, listOf(MediaItemModel(1, "A", "", "free", "L", 1, 0)), true, true) {}
        val number = adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, 0) }.number
        number.measure(View.MeasureSpec.makeMeasureSpec(app.dp(154), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(app.dp(135), View.MeasureSpec.EXACTLY))
        number.layout(0, 0, number.measuredWidth, number.measuredHeight)
        val bitmap = android.graphics.Bitmap.createBitmap(number.width, number.height, android.graphics.Bitmap.Config.ARGB_8888)
        number.draw(android.graphics.Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The outline and the fill each have their own colour.
        assertEquals(listOf(true, true), listOf(AppTheme.textOn(APP_BG), APP_BG).map { c -> pixels.any { it == c } })
    }

    /**
     * Binds one holder first to an item with a poster and then to one without. It checks that the
     * first poster's download never lands on the reused card.
     */
    @Test fun recycledCardWithoutPosterDropsThePreviousPosterDownload() {
        val items = listOf(MediaItemModel(1, "A", "/img/recycled.png", "free", "L", 0, 0), MediaItemModel(2, "B", "", "free", "L", 0, 0))
        val adapter = MediaAdapter(app, items) {}
        val card = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(card, 0); adapter.onBindViewHolder(card, 1)
        // A later load of the same poster ends only after the card's own download has been taken from the queue.
        val control = ImageView(app).also { ImageLoader.load(items[0].poster, it) }
        // Waits until the control view has its image and no thread has an ImageLoader frame on its
        // stack, so all loader work has ended.
        waitUntil { control.drawable != null && Thread.getAllStackTraces().values.none { s -> s.any { it.className.startsWith(ImageLoader::class.java.name) } } }
        // Runs any results posted to the main thread, so a late poster would already be set before
        // the null check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(card.poster.drawable)
    }

    @Test fun bottomNavFollowsProfileAndFlagsHighlightsAndOpensDoramas() {
        val a = launch<FullCatalogActivity>().get()
        val tabs = listOf(R.string.nav_home, R.string.nav_movies, R.string.nav_series, R.string.nav_doramas, R.string.nav_tv, R.string.nav_profile).map(app::getString)
        // The default profile gets all six tabs plus "Mais". The kids profile set next drops the
        // profile tab and keeps the first five.
        assertEquals(tabs + "Mais", texts(AppBottomNav.build(a, 0)))
        Session.setProfile(app, 32, "Kids", kids = true)
        assertEquals(tabs.take(5) + "Mais", texts(AppBottomNav.build(a, 0)))
        // Tabs 0, 1 and 3 with more_button false leave home, movies and doramas, and no "Mais".
        AppModuleFlags.save(app, j("""{"tabs":[0,1,3],"more_button":false}"""))
        val bar = AppBottomNav.build(a, 0)
        assertEquals(listOf(0, 1, 3).map(tabs::get), texts(bar))
        // Reads the label, which is the second child of each tab's LinearLayout.
        fun colour(i: Int) = (bar.getChildAt(i) as LinearLayout).getChildAt(1).let { (it as TextView).currentTextColor }
        assertEquals(AppTheme.accentOnBackground(), colour(0))
        // The argument is the tab index: doramas is tab 3 but sits at child 2, and that child is
        // the one expected to turn accent-coloured.
        AppBottomNav.highlight(bar, 3)
        assertEquals(listOf(AppTheme.mutedOn(APP_SURFACE), AppTheme.mutedOn(APP_SURFACE), AppTheme.accentOnBackground()), (0..2).map(::colour))
        bar.getChildAt(2).performClick()
        assertEquals(DoramaCatalogActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }
}
