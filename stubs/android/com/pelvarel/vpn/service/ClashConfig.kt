// Stand-in for the VPN engine module: fetches a subscription with OkHttp and parses its Clash YAML
// (proxies, proxy-groups, mode, providers) with SnakeYAML.
package com.pelvarel.vpn.service

import com.pelvarel.vpn.core.model.Provider
import com.pelvarel.vpn.core.model.TunnelState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.util.concurrent.TimeUnit

internal class ClashConfig(
    val mode: TunnelState.Mode?,
    val proxies: List<Map<*, *>>,
    val groups: List<Group>,
    val providers: List<Provider>,
) {
    class Group(val name: String, val type: String, val members: List<String>)

    fun proxy(name: String): Map<*, *>? = proxies.find { it["name"] == name }

    fun group(name: String): Group? = groups.find { it.name == name }

    companion object {
        const val GLOBAL = "GLOBAL"

        private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

        fun fetch(url: String): String {
            val request = Request.Builder().url(url).header("User-Agent", "ClashforWindows/0.19.23").build()
            client.newCall(request).execute().use {
                if (!it.isSuccessful) error("HTTP ${it.code}")
                return it.body?.string() ?: ""
            }
        }

        // Throws on anything that is not a usable Clash config.
        fun parse(text: String): ClashConfig {
            val root = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) as? Map<*, *>
                ?: error("not a Clash configuration")
            val proxies = (root["proxies"] as? List<*>).orEmpty().map { it as? Map<*, *> ?: error("invalid proxy: $it") }
            proxies.forEach { if (it["name"] !is String) error("proxy without name: $it") }
            if (proxies.isEmpty()) error("no proxies")
            val groups = (root["proxy-groups"] as? List<*>).orEmpty().map {
                val g = it as? Map<*, *> ?: error("invalid proxy group: $it")
                Group(
                    g["name"] as? String ?: error("proxy group without name"),
                    g["type"]?.toString() ?: "select",
                    (g["proxies"] as? List<*>).orEmpty().map { p -> p.toString() },
                )
            }
            val known = proxies.map { it["name"] } + groups.map { it.name } + "DIRECT" + "REJECT"
            groups.forEach { g ->
                g.members.forEach { if (it !in known) error("proxy group ${g.name}: proxy $it not found") }
            }
            val mode = when (root["mode"]?.toString()?.lowercase()) {
                "global" -> TunnelState.Mode.Global
                "direct" -> TunnelState.Mode.Direct
                "rule" -> TunnelState.Mode.Rule
                else -> null
            }
            val providers = listOf("proxy-providers" to "Proxy", "rule-providers" to "Rule").flatMap { (key, type) ->
                (root[key] as? Map<*, *>).orEmpty().map { (name, v) ->
                    Provider(name.toString(), type, (v as? Map<*, *>)?.get("type")?.toString() ?: "")
                }
            }
            return ClashConfig(mode, proxies, groups, providers)
        }
    }
}
