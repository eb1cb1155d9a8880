package com.soldeto.streambox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.Executors

object ImageLoader {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun load(url: String, view: ImageView) {
        view.tag = url
        if (url.isBlank()) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        val full = Api.url(view.context, url)
        pool.execute {
            val bitmap = runCatching {
                (URL(full).openConnection().apply { connectTimeout = 15000; readTimeout = 20000 }).getInputStream().use(BitmapFactory::decodeStream)
            }.getOrNull() ?: return@execute
            cache.put(url, bitmap)
            main.post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }
}
