// Stand-in for the VPN engine module: the broadcast actions and extras the engine sends
// (always with setPackage, so only this app receives them).
package com.pelvarel.vpn.common.constants

object Intents {
    private const val PREFIX = "com.pelvarel.vpn.intent."

    const val ACTION_CLASH_STARTED = PREFIX + "action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "action.CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = PREFIX + "action.CLASH_REQUEST_STOP"
    const val ACTION_OVERRIDE_CHANGED = PREFIX + "action.OVERRIDE_CHANGED"
    const val ACTION_NODE_LIST = PREFIX + "action.NODE_LIST"
    const val ACTION_PROFILE_CHANGED = PREFIX + "action.PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = PREFIX + "action.PROFILE_LOADED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = PREFIX + "action.PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = PREFIX + "action.PROFILE_UPDATE_FAILED"

    // Sent by the app itself (mode picker -> home screen).
    const val ACTION_Glo_Mode = PREFIX + "action.GLO_MODE"

    const val EXTRA_NODE_LIST = "node_list"
    const val EXTRA_UUID = PREFIX + "extra.UUID"
    const val EXTRA_STOP_REASON = PREFIX + "extra.STOP_REASON"
    const val EXTRA_FAIL_REASON = PREFIX + "extra.FAIL_REASON"
}
