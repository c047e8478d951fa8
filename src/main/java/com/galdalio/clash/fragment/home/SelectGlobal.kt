/*
 * Switches the session override to global mode and selects nodeName in the GLOBAL group.
 */
package com.galdalio.clash.fragment.home

import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.galdalio.clash.act.UIMainActivity
import kotlinx.coroutines.delay

suspend fun selectGlobal(nodeName: String) {
    val binder = UIMainActivity.clashBinder ?: return
    val sessionOverride = binder.queryOverride(Clash.OverrideSlot.Session)
    sessionOverride.mode = TunnelState.Mode.Global
    binder.patchOverride(Clash.OverrideSlot.Session, sessionOverride)
    delay(3000L)
    // The range 0..3 is inclusive, so group names are read up to four times, one second apart.
    for (i in 0..3) {
        val groupNames = binder.queryProxyGroupNames(false)

        if (groupNames.isNotEmpty() && groupNames[0] == "GLOBAL") {
            Log.d("repeat end")
            break
        }
        Log.d("repeat agent")
        //没出来的话，再重试一下
        delay(1000L)
    }
    // This runs even when no attempt saw GLOBAL as the first group.
    binder.patchSelector("GLOBAL", nodeName)
}
