/*
 * Switches the running Clash engine between global and rule routing and re-selects the node name
 * saved in MMKV under node_select_name_key. checkGlo is the entry point: its global branch goes
 * through getNodes to selectGlobalNode, which sets the session override to Global, waits for the
 * GLOBAL group and patches its selector, while its rule branch sets Rule and patches the first
 * other group. Both branches use the binder held statically by UIMainActivity and return quietly
 * when it is null. startActivityForResultAndAwait turns an activity-result launch into a
 * suspending call.
 */
package com.galdalio.clash.fragment

import android.text.TextUtils
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.ActivityResultLifecycle
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

class NewAccFragment : Fragment() {

    companion object {
        /** Whether the engine runs; read fresh each time. */
        val clashRunning: Boolean
            get() = Remote.broadcasts.clashRunning
        /** Global mode picked on the proxy-mode screen. */
        var globalMode = false

        /**
         * Only writes globalMode; checkGlo takes its mode as a parameter and does not read this
         * field.
         */
        fun setGlo(glo: Boolean) {
            globalMode = glo
        }
    }

    /** Global mode: selects the saved node in GLOBAL. */
    suspend fun getNodes() {
        val name = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        // Nothing is selected when no node name has been saved.
        if (TextUtils.isEmpty(name)) return
        selectGlobalNode(name!!)
    }

    /** This tab inflates no view, so it has no expiry label to redraw. */
    fun setExpireDate() {
    }

    suspend fun checkGlo(isGlobal: Boolean) {
        if(isGlobal) {
            if(clashRunning) {

                getNodes()

            }
        } else {
            if(!clashRunning) {
                return
            }

            kotlinx.coroutines.delay(1000)
            val clashBinder = UIMainActivity.clashBinder?: return
            val names = clashBinder.queryProxyGroupNames(false)
            Log.i("checkGlo names==>$names")
            if(names.isEmpty()) {
                return
            }
            val selectedName = MMKV.defaultMMKV().decodeString("node_select_name_key","")
            Log.i("selected_name ==>$selectedName")
            if(TextUtils.isEmpty(selectedName)) {
                return
            }

            // Reads the session override, changes only its mode and writes it back, so its other
            // fields are kept.
            val bean = clashBinder.queryOverride(Clash.OverrideSlot.Session)
            bean.mode = TunnelState.Mode.Rule
            clashBinder.patchOverride(Clash.OverrideSlot.Session,bean)

            kotlinx.coroutines.delay(500)

            // Prefers the second group when GLOBAL comes first: [GLOBAL, Proxy] gives Proxy,
            // [Proxy, GLOBAL] gives Proxy, and [GLOBAL] alone stays GLOBAL.
            var name = names[0]
            if(names.size >= 2 && name == "GLOBAL") {
                name=names[1]
            }
            clashBinder.patchSelector(name, selectedName!!)
        }
    }

    private suspend fun selectGlobalNode(nodeName: String) {

        val clashBinder = UIMainActivity.clashBinder?: return
        val bean = clashBinder.queryOverride(Clash.OverrideSlot.Session)
        bean.mode = TunnelState.Mode.Global
        clashBinder.patchOverride(Clash.OverrideSlot.Session,bean)
        // Waits 3 s, then polls up to four times with a 1 s pause after each miss, about 7 s at
        // worst; the selector is patched even if GLOBAL never comes first.
        kotlinx.coroutines.delay(3000)
        // Wait until the GLOBAL group is listed first before selecting the node
        for (i in 0..3){
            val names = clashBinder.queryProxyGroupNames(false)
            if(names.isNotEmpty()&& names[0] == "GLOBAL"){
                Log.d("repeat end")
                break
            }else{
                Log.d("repeat agent")
            }
            delay(1000)
        }
        clashBinder.patchSelector("GLOBAL",nodeName)
    }


    private suspend fun <I, O> startActivityForResultAndAwait(
        requestKey: String,
        contract: ActivityResultContract<I, O>,
        input: I,
        lifecycle: ActivityResultLifecycle,
        function: () -> Unit
    ): O {
        // Suspends until the registered callback delivers the contract's result; function runs
        // after registration and before the launch.
        return suspendCoroutine {
            val launcher = activity?.activityResultRegistry
                ?.register(requestKey, lifecycle, contract) { result -> it.resume(result) }
            function()
            launcher?.launch(input)
        }
    }
}
