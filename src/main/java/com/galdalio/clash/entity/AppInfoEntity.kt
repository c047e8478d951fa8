package com.galdalio.clash.entity

/** One installed launcher app, for per-app proxy selection. */
data class AppInfoEntity(
    val label: String,
    val packageName: String,
    /** Base64 PNG of the app icon. */
    val icon: String,
    var isChoose: Boolean = false
)
