// Stand-in for the VPN engine module: tunnel queries and controls (implemented by service.ClashManager).
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState

interface IClashManager {
    suspend fun queryTunnelState(): TunnelState
    suspend fun queryProviders(): List<Provider>
    suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup?
    suspend fun patchSelector(group: String, name: String): Boolean
    suspend fun healthCheck(group: String)
    fun getSS1(sign: String): String
    fun getSS2(sign: String): String
    fun getRegisterKey(sign: String): String
    fun getRegisterKiv(sign: String): String
}
