// Stand-in for the VPN engine module: per-app VPN filter mode kept in ServiceStore.
package com.pelvarel.vpn.service.model

enum class AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
