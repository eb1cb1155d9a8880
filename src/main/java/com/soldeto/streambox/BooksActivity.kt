/*
 * Shows an e-book library: it fetches books, categories and the sign-in flag from the mobile books
 * endpoint, then draws a scrollable list with category chips and one card per book. The fetched
 * arrays and the chosen category live in fields, and every chip tap rebuilds the whole screen from
 * them instead of editing views. Each card's button leads to sign-in, to the plans screen or to a
 * queued download, using the same two checks for its label and for its click handler.
 */
package com.soldeto.streambox

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class BooksActivity : AppCompatActivity() {
    private var books = JSONArray()
    private var categories = JSONArray()
    private var selected = 0L
    private var loggedIn = false
    override fun onCreate(s: Bundle?) { super.onCreate(s); AppTheme.styleBars(this); load() }
    private fun load() { setContentView(AppPageChrome.wrap(this, loadingView(this, "Abrindo biblioteca de e-books...")))
        // Missing items or categories arrays become empty ones, and a missing authenticated flag
        // counts as signed out, so a sparse reply still renders an empty library. The error lambda
        // shows the message in a toast and closes the activity.
        Async.run(this, { Api.get(this, "/api/mobile/books.php") }, { j -> books = j.optJSONArray("items") ?: JSONArray(); categories = j.optJSONArray("categories") ?: JSONArray(); loggedIn = j.optBoolean("authenticated", false); showLibrary() }, { Toast.makeText(this, it.message ?: "Biblioteca indisponível.", Toast.LENGTH_LONG).show(); finish() }) }
    private fun showLibrary() {
        val c=this; val root=LinearLayout(c).apply{orientation=LinearLayout.VERTICAL; setPadding(c.dp(15),c.dp(15),c.dp(15),c.dp(32))}
        val sc=ScrollView(c).apply{setBackgroundColor(APP_BG); addView(root)}
        root.addView(TextView(c).apply{text="‹  Voltar"; textSize=14f; setTextColor(APP_RED); setOnClickListener{finish()}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{ bottomMargin=c.dp(17) })
        root.addView(TextView(c).apply{text="📚 Biblioteca Minha Tela"; whiteTitle(this,25f)})
        root.addView(TextView(c).apply{text="Escolha um livro, leia a descrição e baixe PDF ou EPUB no seu aparelho. Conteúdo grátis e VIP."; muted(this,13f)}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=c.dp(20)})
        val tabs=HorizontalScrollView(c).apply{isHorizontalScrollBarEnabled=false}; val row=LinearLayout(c).apply{orientation=LinearLayout.HORIZONTAL; tabs.addView(this)}
        // The chip whose id equals selected gets the red background. Tapping a chip stores its id
        // and redraws from the cached arrays, with no new request.
        fun chip(id:Long,label:String){val t=TextView(c).apply{text=label;setTextColor(APP_TEXT);textSize=13f;typeface=Typeface.DEFAULT_BOLD;setPadding(c.dp(13),c.dp(11),c.dp(13),c.dp(11));background=rounded(if(selected==id)APP_RED else APP_SURFACE_2,18f,c);setOnClickListener{selected=id;showLibrary()}}; row.addView(t,LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT).apply{rightMargin=c.dp(8)})}
        chip(0,"Todos"); for(i in 0 until categories.length()){ val x=categories.optJSONObject(i)?:continue; chip(x.optLong("id"),x.optString("name")) }
        root.addView(tabs,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=c.dp(20)})
        var visible=0
        for(i in 0 until books.length()){ val b=books.optJSONObject(i)?:continue; if(selected>0&&b.optLong("category_id")!=selected) continue; visible++
            val card=LinearLayout(c).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL;setPadding(c.dp(10),c.dp(12),c.dp(12),c.dp(12));background=rounded(APP_SURFACE_2,17f,c,-10468751)}
            val cover=ImageView(c).apply{scaleType=ImageView.ScaleType.CENTER_CROP; setImageResource(R.drawable.default_audio_cover)}
            card.addView(cover,LinearLayout.LayoutParams(c.dp(90),c.dp(124)).apply{rightMargin=c.dp(13)}); ImageLoader.load(b.optString("cover_url"),cover)
            val box=LinearLayout(c).apply{orientation=LinearLayout.VERTICAL}
            box.addView(TextView(c).apply{text=b.optString("title");whiteTitle(this,16f);maxLines=2})
            box.addView(TextView(c).apply{text=b.optString("author").ifBlank{"Autor não informado"};muted(this,12f);maxLines=1},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=c.dp(5)})
            // For example, format epub with access_level free gives EPUB • GRÁTIS. Any other or
            // missing level shows VIP.
            val f=b.optString("format").uppercase()+" • "+if(b.optString("access_level")=="free")"GRÁTIS" else"VIP"
            box.addView(TextView(c).apply{text=f;setTextColor(if(b.optString("access_level")=="free")-8985162 else -868865);textSize=12f;typeface=Typeface.DEFAULT_BOLD},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=c.dp(7)})
            box.addView(TextView(c).apply{text=b.optString("description").ifBlank{"Disponível na biblioteca Minha Tela"};muted(this,12f);maxLines=2},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=c.dp(6)})
            // The label follows the same order of checks as download: signed out first, then
            // can_download.
            val access=primaryButton(c,if(!loggedIn)"Entrar para baixar" else if(b.optBoolean("can_download"))"⬇ Baixar livro" else "🔒 Assinar VIP"); access.setOnClickListener{download(b)}
            box.addView(access,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{topMargin=c.dp(9)}); card.addView(box,LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); root.addView(card,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=c.dp(13)}); CardMotion.enter(card,visible)}
        if(visible==0)root.addView(TextView(c).apply{text="Ainda não há livros nessa categoria.";muted(this,15f);gravity=Gravity.CENTER;setPadding(0,c.dp(45),0,c.dp(45))})
        setContentView(AppPageChrome.wrap(this, sc))
    }
    /**
     * A signed-out user goes to LoginActivity and a user without can_download goes to
     * PlansActivity; a file request is built only after both checks pass.
     */
    private fun download(b: JSONObject) { if(!loggedIn){ startActivity(Intent(this, LoginActivity::class.java)); return }; if(!b.optBoolean("can_download")){ startActivity(Intent(this, PlansActivity::class.java)); return }
        // Trailing slashes are stripped from the base, so joining it with the path gives exactly
        // one slash.
        val url = Session.baseUrl(this).trimEnd('/') + "/api/mobile/books.php?action=file&id=" + b.optLong("id")
        // Format falls back to pdf when absent. Any Throwable from enqueuing becomes a toast
        // instead of a crash.
        try { OfflineDownloads.enqueue(this, url, b.optString("title"), b.optString("format", "pdf")); Toast.makeText(this, "Download iniciado. Veja em Downloads. PDF/EPUB abre no leitor instalado.", Toast.LENGTH_LONG).show() } catch (e: Throwable) { Toast.makeText(this, e.message ?: "Não foi possível iniciar o download.", Toast.LENGTH_LONG).show() } }
}
