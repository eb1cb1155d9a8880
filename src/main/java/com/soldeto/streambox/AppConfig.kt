/*
 * Holds a domain and key; the license URL drops trailing slashes from the domain first.
 */
package com.soldeto.streambox

data class AppConfig(val domain: String, val key: String) {
    val licenseUrl: String get() = "${domain.trimEnd('/')}/api/app_license.php"
}
