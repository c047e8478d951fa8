/*
 * Plain data holders for a proxy configuration, where a Config nests a list of YamlProxy server
 * entries.
 */
package com.pelvarel.vpn.service.data

class YamlBean {
    data class Config(
        val mixedPort: Int = 0,
        val allowLan: Boolean = false,
        val bindAddress: String = "",
        val mode: String = "",
        val logLevel: String = "",
        val externalController: String = "",
        val dns: Map<String, Any> = emptyMap(),
        val proxies: List<YamlProxy> = emptyList()
    )

    /**
     * No defaults here, so every proxy entry must supply all seven values.
     */
    data class YamlProxy(
        val name: String,
        val type: String,
        val server: String,
        val port: Int,
        val cipher: String,
        val password: String,
        val udp: Boolean
    )
}
