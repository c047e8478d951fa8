// Stand-in for the VPN engine module: a stored subscription profile.
package com.pelvarel.vpn.service.model

import java.util.UUID

// interval: auto-update period in ms (0 = never).
data class Profile(val uuid: UUID, val name: String, val type: Type, val source: String, val interval: Long) {
    enum class Type {
        Url
    }
}
