/*
 * Applies the saved node choice once Clash is running. In global mode it only refreshes nodes
 * through getNodes. Otherwise it forces the session override to rule mode and selects the saved
 * node in the first group that is not GLOBAL.
 */
package com.galdalio.clash.fragment.home

import android.text.TextUtils
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.UIMainActivity
import kotlinx.coroutines.delay

suspend fun HomeFragment.checkGlo(isGlobal: Boolean) {
    if (isGlobal) {
        if (HomeFragment.clashRunning) {
            getNodes()
        }
        return
    }
    //进行节点选择
    if (!HomeFragment.clashRunning) return
    delay(1000L)
    val clashManager = UIMainActivity.clashBinder ?: return
    val allGroupNames = clashManager.queryProxyGroupNames(false)
    Log.i("checkGlo names==>$allGroupNames")
    if (allGroupNames.isEmpty()) return
    val selectedName: String? =
        MMKV.defaultMMKV().decodeString("node_select_name_key", "")
    Log.i("selected_name ==>$selectedName")
    // A missing or empty saved name stops here, before the override is touched.
    if (TextUtils.isEmpty(selectedName)) return
    val sessionOverride = clashManager.queryOverride(Clash.OverrideSlot.Session)
    sessionOverride.mode = TunnelState.Mode.Rule
    clashManager.patchOverride(Clash.OverrideSlot.Session, sessionOverride)
    delay(500L)
    var target = allGroupNames[0]
    // For example, names ["GLOBAL", "Proxy"] give target "Proxy", while ["GLOBAL"] alone keeps
    // "GLOBAL".
    if (allGroupNames.size >= 2 && "GLOBAL" == target) {
        //global模式下
        target = allGroupNames[1]
    }
    // The non-null assertion holds because the empty check above also returns on null.
    clashManager.patchSelector(target, selectedName!!)
}
