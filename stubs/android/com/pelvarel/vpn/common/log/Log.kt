// Stand-in for the VPN engine module: its logger, forwarding to android.util.Log under one tag.
package com.pelvarel.vpn.common.log

object Log {
    private const val TAG = "ClashVpn"

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun i(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        android.util.Log.e(TAG, message, throwable)
    }
}
