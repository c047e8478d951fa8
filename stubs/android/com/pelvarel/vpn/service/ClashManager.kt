// Stand-in for the VPN engine module: tunnel queries and controls on the engine's loaded config
// (mode override, groups, selection, TCP-connect delays) and the AES keys derived from the app signature.
package com.pelvarel.vpn.service

import android.content.Context
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.Proxy
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.remote.IClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

class ClashManager(context: Context) : IClashManager {
    private val context = context.applicationContext

    override suspend fun queryTunnelState(): TunnelState = TunnelState(Engine.mode)

    override suspend fun queryProviders(): List<Provider> = Engine.loaded?.providers ?: emptyList()

    override suspend fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride =
        Engine.overrides[slot]?.copy() ?: ConfigurationOverride()

    override suspend fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        Engine.overrides[slot] = configuration.copy()
        Engine.send(context, Intents.ACTION_OVERRIDE_CHANGED)
    }

    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> {
        val config = Engine.loaded ?: return emptyList()
        val names = config.groups.filter { !excludeNotSelectable || it.type == "select" }.map { it.name }
        return if (Engine.mode == TunnelState.Mode.Global) listOf(ClashConfig.GLOBAL) + names else names
    }

    // GLOBAL is a select group over every proxy and group.
    private fun members(config: ClashConfig, group: String): List<String>? =
        if (group == ClashConfig.GLOBAL) config.proxies.map { it["name"] as String } + config.groups.map { it.name }
        else config.group(group)?.members

    override suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup? {
        val config = Engine.loaded ?: return null
        val members = members(config, name) ?: return null
        val proxies = members.map {
            val type = config.proxy(it)?.get("type")?.toString() ?: config.group(it)?.type ?: it
            Proxy(it, type, Engine.delays[it] ?: 0)
        }
        val sorted = when (proxySort) {
            ProxySort.Default -> proxies
            ProxySort.Title -> proxies.sortedBy { it.name }
            ProxySort.Delay -> proxies.sortedBy { if (it.delay <= 0) Int.MAX_VALUE else it.delay }
        }
        val type = config.group(name)?.type ?: "select"
        val now = if (type == "select") Engine.selected[name]?.takeIf { it in members }
        else proxies.filter { it.delay in 1 until TIMEOUT_DELAY }.minByOrNull { it.delay }?.name
        return ProxyGroup(name, type, now ?: members.firstOrNull() ?: "", sorted)
    }

    override suspend fun patchSelector(group: String, name: String): Boolean {
        val config = Engine.loaded ?: return false
        if (group != ClashConfig.GLOBAL && config.group(group)?.type != "select") return false
        if (members(config, group)?.contains(name) != true) return false
        Engine.selected[group] = name
        return true
    }

    override suspend fun healthCheck(group: String) = coroutineScope {
        val config = Engine.loaded ?: return@coroutineScope
        members(config, group).orEmpty().mapNotNull { config.proxy(it) }.map { proxy ->
            async(Dispatchers.IO) {
                Engine.delays[proxy["name"] as String] =
                    tcpDelay(proxy["server"]?.toString(), proxy["port"]?.toString()?.toIntOrNull())
            }
        }.awaitAll()
        Unit
    }

    // Milliseconds to open a TCP connection to the proxy server, TIMEOUT_DELAY on failure.
    private fun tcpDelay(server: String?, port: Int?): Int {
        if (server == null || port == null) return TIMEOUT_DELAY
        return try {
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(server, port), 5000) }
            ((System.nanoTime() - start) / 1_000_000).toInt().coerceIn(1, TIMEOUT_DELAY - 1)
        } catch (e: Exception) {
            TIMEOUT_DELAY
        }
    }

    override fun getSS1(sign: String) = key("SS1:", sign)

    override fun getSS2(sign: String) = key("SS2:", sign)

    override fun getRegisterKey(sign: String) = key("REGKEY:", sign)

    override fun getRegisterKiv(sign: String) = key("REGIV:", sign)

    // First 16 hex chars of SHA-256(prefix + signature digest); "" without a signature.
    private fun key(prefix: String, sign: String): String {
        if (sign.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest((prefix + sign).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 16)
    }

    private companion object {
        const val TIMEOUT_DELAY = 65535
    }
}
