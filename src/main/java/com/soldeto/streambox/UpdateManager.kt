/*
 * Asks the server whether a build newer than BuildConfig.VERSION_CODE exists and, if so, opens
 * UpdateActivity with its details as extras. Two timestamps per version code in the
 * "streambox_update" preferences gate the prompt. snooze is written when the user postpones, and
 * hides an optional update for 24 hours. markInstallRequested is written when an install starts,
 * and hides even a mandatory update for 10 minutes. Check failures are ignored by the empty error
 * callback.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Context
import android.content.Intent

object UpdateManager {
    private fun prefs(c: Context) = c.getSharedPreferences("streambox_update", Context.MODE_PRIVATE)

    fun check(activity: Activity) {
        // A missing "update" object comes back as null, meaning no update, and nothing opens.
        Async.run(activity, { Api.get(activity, "/api/mobile/app_update.php?version_code=${BuildConfig.VERSION_CODE}").optJSONObject("update") }, { u ->
            if (u == null) return@run
            val info = AppUpdateInfo(u.optLong("release_id"), u.optLong("version_code"), u.cleanString("version_name"), u.cleanString("changelog"), u.optBoolean("mandatory"),
                u.optLong("size_bytes"), u.cleanString("sha256"), u.cleanString("download_url"), u.cleanString("published_at"))
            val now = System.currentTimeMillis()
            val p = prefs(activity)
            // 24 * 3600_000 is 86,400,000 ms. Example: snoozed at 10:00, a check at 09:00 the next
            // day returns here, and one at 11:00 prompts again. A version never snoozed reads 0,
            // so the difference is huge and the prompt shows. Mandatory updates skip this test.
            if (!info.mandatory && now - p.getLong("snooze_${info.versionCode}", 0) < 24 * 3600_000L) return@run
            // 10 * 60_000 is 600,000 ms. This keeps a check made while an install is under way
            // from prompting again, whether the update is mandatory or not.
            if (now - p.getLong("install_${info.versionCode}", 0) < 10 * 60_000L) return@run
            activity.startActivity(Intent(activity, UpdateActivity::class.java)
                .putExtra("version_code", info.versionCode)
                .putExtra("version_name", info.versionName)
                .putExtra("changelog", info.changelog)
                .putExtra("mandatory", info.mandatory)
                .putExtra("size_bytes", info.sizeBytes)
                .putExtra("sha256", info.sha256)
                .putExtra("download_url", if (info.downloadUrl.isBlank()) "" else Api.url(activity, info.downloadUrl)))
        }, { })
    }

    /**
     * Keys carry the version code, so snoozing one release does not hide a later one.
     */
    fun snooze(c: Context, versionCode: Long) = prefs(c).edit().putLong("snooze_$versionCode", System.currentTimeMillis()).apply()

    fun markInstallRequested(c: Context, versionCode: Long) = prefs(c).edit().putLong("install_$versionCode", System.currentTimeMillis()).apply()
}
