// Stand-in for the VPN engine module: a proxy group of the loaded configuration with its members.
package com.pelvarel.vpn.core.model

data class ProxyGroup(val name: String, val type: String, val now: String, val proxies: List<Proxy>)

// delay: 0 = not tested, 65535 = failed or timed out, otherwise milliseconds.
data class Proxy(val name: String, val type: String, val delay: Int)
