package net.weldevo.android

/**
 * The adapter tests kind against "file" and "apk".
 */
data class ThreatItem(
    val id: String,
    val threat: String,
    val displayName: String,
    val originalPath: String,
    val quarantinedAt: Long,
    val quarantined: Boolean,
    val kind: String,
    val contentUri: String?,
    val packageName: String?,
    val storedName: String?,
    val safParentUri: String?,
)
