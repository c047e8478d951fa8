// Stand-in for the VPN engine module: the override slot the app patches (Session lasts until the service stops).
package com.pelvarel.vpn.core

object Clash {
    enum class OverrideSlot {
        Session
    }
}
