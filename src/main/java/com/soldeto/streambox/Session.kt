/*
 * Stores the login token, the server base URL and the active profile in one private
 * SharedPreferences file, and each getter reads its value back with a fallback. When no base URL
 * is stored, baseUrl returns the domain from Config.read. The URL and token setters write with
 * commit, so the value is on disk before they return. The profile setter and clear use apply,
 * which writes in the background.
 */
package com.soldeto.streambox

import android.content.Context

object Session {
    private const val PREF = "streambox_native"
    /**
     * Trailing slashes are trimmed, so "host//" is stored as "host".
     */
    fun setBaseUrl(c: Context, url: String){c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putString("base_url", url.trimEnd('/')).commit()}
    fun baseUrl(c: Context): String = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("base_url", null) ?: Config.read(c).domain
    /**
     * A null or blank token removes the key instead of storing it, so token() then returns "" and
     * isLoggedIn is false; other tokens are saved with surrounding whitespace trimmed.
     */
    fun setToken(c: Context, token: String?){val e=c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit();if(token.isNullOrBlank())e.remove("token") else e.putString("token", token.trim());e.commit()}
    fun token(c: Context): String = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("token", "").orEmpty()
    fun isLoggedIn(c: Context): Boolean = token(c).isNotBlank()
    fun setProfile(c: Context, id: Long, name: String, kids: Boolean = false, ageLimit: Int = 18, avatar: String = "red", avatarUrl: String = ""){c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putLong("profile_id", id).putString("profile_name", name).putBoolean("profile_kids", kids).putInt("profile_age", ageLimit).putString("profile_avatar", avatar).putString("profile_avatar_url", avatarUrl).apply()}
    /**
     * Returns 0 when no profile has been set.
     */
    fun profileId(c: Context): Long = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getLong("profile_id", 0)
    fun profileName(c: Context): String = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("profile_name", "Perfil") ?: "Perfil"
    fun profileKids(c: Context): Boolean = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getBoolean("profile_kids", false)
    fun profileAvatar(c: Context): String = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("profile_avatar", "red") ?: "red"
    fun profileAvatarUrl(c: Context): String = c.getSharedPreferences(PREF,Context.MODE_PRIVATE).getString("profile_avatar_url", "").orEmpty()
    /**
     * Removes every key, including token and base URL, so baseUrl falls back to Config again and
     * isLoggedIn becomes false.
     */
    fun clear(c: Context){c.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().clear().apply()}
}
