// Stand-in for the VPN engine module: the member order asked of queryProxyGroup.
package com.pelvarel.vpn.core.model

enum class ProxySort {
    Default, Title, Delay
}
