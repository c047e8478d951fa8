// Stand-in for the VPN engine module: the in-process engine state shared by every ClashManager,
// ProfileManager and the VPN service. Starting loads the active profile's config and marks the
// engine running; no TUN device or proxy kernel is brought up.
package com.pelvarel.vpn.service

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ConfigurationOverride
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.store.ServiceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object Engine {
    @Volatile
    var running = false
        private set

    // The active profile's config while running.
    @Volatile
    var loaded: ClashConfig? = null
        private set

    val overrides = ConcurrentHashMap<Clash.OverrideSlot, ConfigurationOverride>()
    val selected = ConcurrentHashMap<String, String>()
    val delays = ConcurrentHashMap<String, Int>()

    val mode: TunnelState.Mode
        get() = overrides[Clash.OverrideSlot.Session]?.mode ?: loaded?.mode ?: TunnelState.Mode.Rule

    fun send(context: Context, action: String, fill: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).apply(fill))
    }

    private fun activeConfig(context: Context): ClashConfig? {
        val text = Profiles.active(context)?.let { Profiles.readConfig(context, it.uuid) } ?: return null
        return runCatching { ClashConfig.parse(text) }.getOrNull()
    }

    @Synchronized
    fun start(context: Context): Boolean {
        if (running) return true
        val config = activeConfig(context)
        if (config == null) {
            send(context, Intents.ACTION_CLASH_STOPPED) { putExtra(Intents.EXTRA_STOP_REASON, "no imported profile is active") }
            return false
        }
        loaded = config
        running = true
        Log.i("clash started")
        send(context, Intents.ACTION_CLASH_STARTED)
        return true
    }

    @Synchronized
    fun stop(context: Context) {
        if (!running) return
        running = false
        loaded = null
        overrides.remove(Clash.OverrideSlot.Session)
        Log.i("clash stopped")
        send(context, Intents.ACTION_CLASH_STOPPED)
    }

    // Called when the active profile changed or its config was re-imported.
    fun activeChanged(context: Context) {
        val config = activeConfig(context) ?: return
        publishNodes(context, config)
        synchronized(this) {
            if (!running) return
            loaded = config
        }
        send(context, Intents.ACTION_PROFILE_LOADED)
    }

    // Node list contract: a JSON array whose elements are the proxies as JSON strings.
    private fun publishNodes(context: Context, config: ClashConfig) {
        val gson = Gson()
        val nodes = gson.toJson(config.proxies.map { gson.toJson(it) })
        ServiceStore(context).nodes = nodes
        send(context, Intents.ACTION_NODE_LIST) { putExtra(Intents.EXTRA_NODE_LIST, nodes) }
    }

    // Fetches the profile's source, checks it and saves it; failures are broadcast, never thrown.
    suspend fun import(context: Context, uuid: UUID, observer: IFetchObserver?) = withContext(Dispatchers.IO) {
        val profile = Profiles.get(context, uuid) ?: return@withContext
        try {
            observer?.updateStatus(FetchStatus(listOf(profile.source), 0, 2))
            val text = ClashConfig.fetch(profile.source)
            observer?.updateStatus(FetchStatus(listOf(profile.name), 1, 2))
            ClashConfig.parse(text)
            Profiles.writeConfig(context, uuid, text)
            observer?.updateStatus(FetchStatus(listOf(profile.name), 2, 2))
            send(context, Intents.ACTION_PROFILE_UPDATE_COMPLETED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
            if (Profiles.active(context)?.uuid == uuid) activeChanged(context)
        } catch (e: Exception) {
            Log.e("import of ${profile.name} failed", e)
            send(context, Intents.ACTION_PROFILE_UPDATE_FAILED) {
                putExtra(Intents.EXTRA_UUID, uuid.toString())
                putExtra(Intents.EXTRA_FAIL_REASON, e.message ?: e.toString())
            }
        }
    }
}
