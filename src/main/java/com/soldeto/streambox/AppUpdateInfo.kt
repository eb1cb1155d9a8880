/*
 * Holds the metadata for one published app release, including its version, changelog, checksum and
 * download location.
 */
package com.soldeto.streambox

data class AppUpdateInfo(
    val releaseId: Long,
    val versionCode: Long,
    val versionName: String,
    val changelog: String,
    val mandatory: Boolean,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
    val publishedAt: String
)
