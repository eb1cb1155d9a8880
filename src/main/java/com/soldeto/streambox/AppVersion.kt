package com.soldeto.streambox

import android.content.Context

object AppVersion { fun name(context: Context): String = BuildConfig.VERSION_NAME }
