package com.soldeto.streambox

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The TV build has no page chrome: the body is shown as it is, like AppBottomNav.wrap. */
object AppPageChrome { fun wrap(activity: AppCompatActivity, body: View): View = body }
