/*
 * Shows the signed-in user's account screen. It first shows a loading view, then fetches the
 * profile from /api/mobile/me.php and builds a scrollable page. The page holds a banner slider, a
 * subscription card, entry buttons that are shown or hidden by module flags, a name and e-mail
 * form and a password form, all wrapped in the bottom navigation. A 401 response clears the
 * session and sends the user to login. The banner rotation runs on one main-looper handler that
 * onDestroy empties, and the theme and privacy actions leave this screen for MainActivity.
 */
package com.soldeto.streambox

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONArray
import org.json.JSONObject

class AccountActivity : AppCompatActivity() {
    /**
     * A single handler owns every banner-rotation post, so one removeCallbacksAndMessages(null)
     * call stops all of them.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())
    /** Stops the banner rotation, which would otherwise keep reposting after the screen is gone. */
    override fun onDestroy() { bannerHandler.removeCallbacksAndMessages(null); super.onDestroy() }
    /**
     * Repeats the restriction check every time the screen returns to the foreground, not only when
     * it is created.
     */
    override fun onResume() {
        super.onResume()
        blockRestrictedForKids(this)
    }
    /**
     * When blockRestrictedForKids returns true, onCreate returns before coloring the bars or
     * loading, so no request is sent.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); if (blockRestrictedForKids(this)) return; window.statusBarColor=APP_BG; window.navigationBarColor=APP_BG; load() }

    private fun load() {
        // The placeholder stays on screen until render replaces it with its own setContentView,
        // and it also stays if the request fails with anything other than 401.
        setContentView(loadingView(this, "Carregando conta..."))
        // The first lambda makes the request, the second receives the returned JSON object and the
        // third receives any thrown error.
        Async.run(this, { Api.get(this, "/api/mobile/me.php") }, { render(it) }, {
            // On 401 the session is cleared and login is opened, and finish removes this screen so
            // Back cannot return to it. Any other error only shows a toast, using "Erro." when the
            // message is null.
            if (it is ApiException && it.status==401){Session.clear(this);startActivity(Intent(this,LoginActivity::class.java));finish()} else Toast.makeText(this,it.message ?: "Erro.",Toast.LENGTH_LONG).show()
        })
    }

    private fun render(json: JSONObject) {
        // Missing "user" or "subscription" objects become empty objects, so later optString calls
        // fall back to defaults. Premium counts as active only when status is exactly "active".
        val user=json.optJSONObject("user")?:JSONObject(); val subscription=json.optJSONObject("subscription")?:JSONObject(); val premiumActive=subscription.optString("status")=="active"
        val root=ScrollView(this).apply{setBackgroundColor(APP_BG)}
        val page=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(18),dp(18),dp(18),dp(30))}
        // The page width is the screen width minus 80dp, clamped to 380–900dp and centered. For
        // example, 360 gives 280, which becomes 380; 800 gives 720; 1280 gives 1200, which becomes
        // 900.
        root.addView(LinearLayout(this).apply{gravity=Gravity.CENTER_HORIZONTAL;addView(page,LinearLayout.LayoutParams(dp((resources.configuration.screenWidthDp-80).coerceIn(380,900)),ViewGroup.LayoutParams.WRAP_CONTENT))},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        val top=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL}
        top.addView(ImageView(this).apply{setImageResource(R.drawable.ic_back);setColorFilter(APP_TEXT);setPadding(dp(10),dp(10),dp(10),dp(10));contentDescription="Voltar";setOnClickListener{finish()}},LinearLayout.LayoutParams(dp(44),dp(44)))
        top.addView(TextView(this).apply{text="Minha conta";whiteTitle(this,25f)},LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
        page.addView(top,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(16)})
        // A missing "banners" array becomes empty, and the slider then adds nothing.
        renderProfileBannerSlider(page, json.optJSONArray("banners") ?: JSONArray())

        // Tapping anywhere on the card opens the plans screen. max_screens defaults to 1, and
        // coerceAtLeast(1) turns 0 or a negative value into 1, so the singular label appears only
        // when the value is exactly 1. The validity date comes from ends_at, with "-" as the
        // fallback passed to serverDateBr.
        page.addView(LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16),dp(15),dp(16),dp(15));background=rounded(APP_SURFACE_2,12f,this@AccountActivity,APP_RED);setOnClickListener{startActivity(Intent(this@AccountActivity,PlansActivity::class.java))};addView(TextView(this@AccountActivity).apply{text=if(premiumActive)"PREMIUM ATIVO" else "PLANO GRATUITO";setTextColor(APP_RED);textSize=10f;typeface=android.graphics.Typeface.DEFAULT_BOLD}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));addView(TextView(this@AccountActivity).apply{text=if(premiumActive) cleanString(subscription,"plan_name","Premium") else "Assine para liberar todo o catálogo";whiteTitle(this,20f);setPadding(0,dp(5),0,dp(3))}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));addView(TextView(this@AccountActivity).apply{text=if(premiumActive)"Válido até ${serverDateBr(cleanString(subscription,"ends_at","-"))}" else "Toque para ver os planos Mensal, Trimestral e Anual";muted(this,12f)}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));val screens=subscription.optInt("max_screens",1).coerceAtLeast(1);addView(TextView(this@AccountActivity).apply{text="▣  $screens ${if(screens==1)"tela simultânea" else "telas simultâneas"} no seu plano";setTextColor(APP_RED);textSize=14f;typeface=android.graphics.Typeface.DEFAULT_BOLD;setPadding(0,dp(11),0,0)}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(22)})

        // The club card is always built, but the also block adds it to the page only when the
        // "club" module is enabled.
        LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),dp(17),dp(18),dp(17));background=rounded(APP_SURFACE_2,0f,this@AccountActivity);setOnClickListener{startActivity(Intent(this@AccountActivity,RewardsActivity::class.java))};addView(TextView(this@AccountActivity).apply{text="🎟️";textSize=35f}, LinearLayout.LayoutParams(dp(53),WRAP_CONTENT));addView(LinearLayout(this@AccountActivity).apply{orientation=LinearLayout.VERTICAL;addView(TextView(this@AccountActivity).apply{text="Clube Minha Tela 🎁";whiteTitle(this,18f)});addView(TextView(this@AccountActivity).apply{text="Convide amigos, ganhe dias VIP e teste grátis →";setTextColor(Color.WHITE);textSize=12f})}, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))}.also{if(AppModuleFlags.enabled(this,"club"))page.addView(it, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(18)})}
        if (AppModuleFlags.enabled(this, "downloads")) page.addView(secondaryButton(this,"Meus downloads").apply{setOnClickListener{startActivity(Intent(this@AccountActivity,DownloadsActivity::class.java))}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(10)})
        page.addView(secondaryButton(this,"Central de notificações").apply{setOnClickListener{startActivity(Intent(this@AccountActivity,NotificationsActivity::class.java))}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(22)})
        if (AppModuleFlags.enabled(this, "blog")) page.addView(secondaryButton(this,"📰  Mini blog • Lançamentos e em breve").apply{setOnClickListener{startActivity(Intent(this@AccountActivity,NewsFeedActivity::class.java))}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(12)})
        // indexOf returns -1 for a tag that is not in the list, and coerceAtLeast(0) then shows
        // the first native name instead of failing.
        val currentLanguage=AppLanguage.selected(this); val languageLabel=AppLanguage.nativeNames[AppLanguage.tags.indexOf(currentLanguage).coerceAtLeast(0)]
        page.addView(secondaryButton(this,"🌐  Idioma / Language • $languageLabel").apply{setOnClickListener{AppLanguage.showPicker(this@AccountActivity)}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(16)})
        page.addView(secondaryButton(this,"Privacidade e anúncios").apply{setOnClickListener{openPrivacy(it)}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(16)})
        page.addView(secondaryButton(this,"Tema do app").apply{setOnClickListener{showThemePicker(it)}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(16)})
        if (CommunityFab.isAvailable(this)) page.addView(secondaryButton(this,"Chat e notificações • Configurar").apply{setOnClickListener{CommunityPreferences.showSettings(this@AccountActivity)}}, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(16)})
        page.addView(TextView(this@AccountActivity).apply{text="Dados da conta";whiteTitle(this,19f)},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(10)})
        // Keys missing from the user object prefill the fields with an empty string.
        val name=field("Nome",false).apply{setText(user.optString("name"))}; val email=field("E-mail",false).apply{setText(user.optString("email"));inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}
        page.addView(name,lp()); page.addView(email,lp())
        // Name and e-mail are trimmed before sending. Success only shows a toast and does not
        // reload the page, so the fields keep what was typed.
        page.addView(primaryButton(this,"Salvar dados").apply{setOnClickListener{Async.run(this@AccountActivity,{Api.post(this@AccountActivity,"/api/mobile/account.php",JSONObject().put("name",name.text.toString().trim()).put("email",email.text.toString().trim()))},{Toast.makeText(this@AccountActivity,"Dados atualizados",Toast.LENGTH_SHORT).show()},{Toast.makeText(this@AccountActivity,it.message,Toast.LENGTH_LONG).show()})}},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(28)})
        page.addView(TextView(this@AccountActivity).apply{text="Alterar senha";whiteTitle(this,19f)},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(10)})
        val oldPwd=field("Senha atual",true);val newPwd=field("Nova senha",true);page.addView(oldPwd,lp());page.addView(newPwd,lp())
        // Passwords are sent untrimmed. Both fields are cleared only on success, and on failure
        // they keep their text and a toast shows the error.
        page.addView(secondaryButton(this,"Alterar senha").apply{setOnClickListener{Async.run(this@AccountActivity,{Api.post(this@AccountActivity,"/api/mobile/password.php",JSONObject().put("old_password",oldPwd.text.toString()).put("new_password",newPwd.text.toString()))},{oldPwd.setText("");newPwd.setText("");Toast.makeText(this@AccountActivity,"Senha alterada",Toast.LENGTH_SHORT).show()},{Toast.makeText(this@AccountActivity,it.message,Toast.LENGTH_LONG).show()})}},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        // The value 5 is passed to AppBottomNav.wrap together with the page.
        setContentView(AppBottomNav.wrap(this,root,5))
    }

    private fun renderProfileBannerSlider(root: LinearLayout, banners: JSONArray) {
        // Returning before the frame is built leaves no empty 145dp block when there are no
        // banners.
        if (banners.length()==0) return
        val frame=FrameLayout(this).apply{background=rounded(APP_SURFACE,14f,this@AccountActivity);clipToOutline=true}
        val image=ImageView(this).apply{scaleType=ImageView.ScaleType.CENTER_CROP}
        // The caption covers the same area as the image, with its text anchored to the bottom
        // start over a top-to-bottom gradient background.
        val caption=TextView(this).apply{setTextColor(Color.WHITE);textSize=17f;typeface=android.graphics.Typeface.DEFAULT_BOLD;gravity=Gravity.START or Gravity.BOTTOM;setPadding(dp(14),dp(14),dp(14),dp(14));background= android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x11000000, 0xCC000000.toInt()))}
        frame.addView(image,FrameLayout.LayoutParams(MATCH_PARENT,dp(145))); frame.addView(caption,FrameLayout.LayoutParams(MATCH_PARENT,dp(145)))
        root.addView(frame,LinearLayout.LayoutParams(MATCH_PARENT,dp(145)).apply{bottomMargin=dp(18)})
        // index is captured by the rotation runnable, so it persists from one run to the next.
        var index=0
        // An entry that is not an object makes show return and leaves the previous banner visible.
        // The image uses mobile_image_url, or image_url when that is blank, and the subtitle is
        // added on a new line only when it is not blank. The click listener is replaced on each
        // call so a tap follows the banner on screen. "media" opens details only for an id above
        // 0, "external" opens only URLs starting with "http", and other link types do nothing.
        fun show(i:Int){ val b=banners.optJSONObject(i)?:return; ImageLoader.load(b.optString("mobile_image_url").ifBlank{b.optString("image_url")}, image); caption.text=b.optString("title")+(if(b.optString("subtitle").isNotBlank())"\n${b.optString("subtitle")}" else ""); frame.setOnClickListener{ when(b.optString("link_type")){"media"->if(b.optLong("media_id")>0)startActivity(Intent(this,DetailsActivity::class.java).putExtra("media_id",b.optLong("media_id"))); "plan"->startActivity(Intent(this,PlansActivity::class.java)); "external"->{val url=b.optString("external_url").takeIf{it.startsWith("http")}; if(url!=null)startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))}}} }
        // The first banner appears at once. With three banners the runnable then moves index
        // through 1, 2, 0, 1, and a single banner never schedules a rotation.
        show(0)
        // Rotates the banners every 5 seconds.
        if(banners.length()>1)bannerHandler.postDelayed(object:Runnable{override fun run(){index=(index+1)%banners.length();show(index);bannerHandler.postDelayed(this,5000)}},5000)
    }
    /**
     * The password flag adds the masked-password variation, and every other field is plain text.
     */
    private fun field(hintText:String,password:Boolean)=EditText(this).apply{hint=hintText;setHintTextColor(APP_MUTED);setTextColor(APP_TEXT);textSize=16f;inputType=if(password)InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT;setPadding(dp(14),dp(13),dp(14),dp(13));background=rounded(APP_SURFACE,8f,this@AccountActivity,APP_SURFACE_2)}
    /**
     * Each call returns a new params instance with a 12dp bottom gap, so no two fields share one.
     */
    private fun lp()=LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(12)}
}

/**
 * CLEAR_TOP with SINGLE_TOP brings back the MainActivity already in the task, removing the
 * activities above it, and passes open_privacy to it.
 */
private fun AccountActivity.openPrivacy(view:View){startActivity(Intent(this,MainActivity::class.java).putExtra("open_privacy",true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))}


private fun AccountActivity.showThemePicker(view:View){
    val modes=AppTheme.userThemeModes()
    val labels=AppTheme.userThemeLabels(this)
    // When the current mode is not in the list, indexOf gives -1 and the dialog preselects the
    // first theme.
    val selected=modes.indexOf(AppTheme.userThemeMode(this)).coerceAtLeast(0)
    AlertDialog.Builder(this)
        .setTitle("Escolher entre 25 temas")
        .setSingleChoiceItems(labels,selected){dialog,index->
            dialog.dismiss()
            // The choice is stored before the restart, so MainActivity is opened after the new
            // mode is saved.
            AppTheme.selectUserTheme(this,modes[index])
            // NEW_TASK with CLEAR_TASK empties the current task, so no activity from the old stack
            // remains behind the new MainActivity.
            startActivity(Intent(this,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        .setNegativeButton("Cancelar",null)
        .show()
}
