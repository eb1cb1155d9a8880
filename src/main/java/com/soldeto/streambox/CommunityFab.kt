package com.soldeto.streambox

import android.content.Context

object CommunityFab { fun isAvailable(c: Context) = AppModuleFlags.enabled(c, "community") && !Session.profileKids(c) }
