/*
 * Maps an age-rating code, ignoring case, to an ARGB color int; any unknown code gets a shared
 * fallback color.
 */
package com.soldeto.streambox

fun ratingColor(r: String): Int = when (r.uppercase()) {
    "L"  -> 0xFF2AA565.toInt()
    "10" -> 0xFFF1C928.toInt()
    "12" -> 0xFFF1C928.toInt()
    "14" -> 0xFFF58624.toInt()
    "16" -> 0xFFD62028.toInt()
    "18" -> 0xFF111111.toInt()
    "6"  -> 0xFF45A849.toInt()
    else -> 0xFF5B606B.toInt()
}
