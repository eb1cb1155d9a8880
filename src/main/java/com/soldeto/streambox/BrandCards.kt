/*
 * Builds a logo ImageView that first shows the bundled drawable; a non-blank remoteUrl is then
 * handed to ImageLoader for the same view.
 */
package com.soldeto.streambox

import android.content.Context
import android.widget.ImageView

object BrandCards {

    fun logo(context: Context, description: String = "Logo Minha Tela", remoteUrl: String = ""): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_streambox_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = description
        if (remoteUrl.isNotBlank()) ImageLoader.load(remoteUrl, this)
    }
}
