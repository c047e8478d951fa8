// Stand-in for the VPN engine module: a proxy or rule provider declared by the loaded configuration.
package com.pelvarel.vpn.core.model

data class Provider(val name: String, val type: String, val vehicleType: String)
