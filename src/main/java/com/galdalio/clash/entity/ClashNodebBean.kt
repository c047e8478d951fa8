package com.galdalio.clash.entity

/** One Clash proxy node, filled by Gson from a YAML `proxies` entry. */
data class ClashNodebBean(
    val name: String = "",
    val type: String = "",
    val server: String = "",
    val port: Int = 0,
    val cipher: String = "",
    val password: String = "",
    var delay: Int = 0,
    val udp: Boolean = false
)
