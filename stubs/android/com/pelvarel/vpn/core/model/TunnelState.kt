// Stand-in for the VPN engine module: the running tunnel's mode.
package com.pelvarel.vpn.core.model

data class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct, Global, Rule
    }
}
