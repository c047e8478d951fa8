// Stand-in for the VPN engine module: the VPN service. Starting loads the active profile into the
// engine and broadcasts CLASH_STARTED; destroying unloads it and broadcasts CLASH_STOPPED. While
// running, the active profile is re-imported every `interval` ms. No TUN device is established.
package com.pelvarel.vpn.service

import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ClashVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Engine.running) return START_NOT_STICKY
        if (!Engine.start(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        scope.launch {
            while (isActive) {
                val interval = Profiles.active(this@ClashVpnService)?.interval ?: 0
                if (interval <= 0) break
                delay(interval)
                Profiles.active(this@ClashVpnService)?.let { Engine.import(this@ClashVpnService, it.uuid, null) }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        Engine.stop(this)
        super.onDestroy()
    }
}
