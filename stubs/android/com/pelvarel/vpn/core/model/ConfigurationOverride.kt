// Stand-in for the VPN engine module: runtime override of the loaded configuration (only the mode).
package com.pelvarel.vpn.core.model

data class ConfigurationOverride(var mode: TunnelState.Mode? = null)
