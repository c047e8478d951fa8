/*
 * Starts and stops the VPN service; each plain function forwards to its extension so Java callers
 * can pass the Context as an argument.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.ClashVpnService

/** Returns the VPN consent Intent while consent is missing; otherwise starts the service and returns null. */
fun Context.startClashService(): Intent? {
    VpnService.prepare(this)?.let { return it }
    startService(Intent(this, ClashVpnService::class.java))
    return null
}

/**
 * The extension and this function both compile to a static method taking one Context, so each
 * needs a distinct JVM name.
 */
@JvmName("startClashServiceWith")
fun startClashService(context: Context): Intent? = context.startClashService()

fun Context.stopClashService() {
    // The stop request is broadcast only to this app's own package, and is sent before the service
    // is stopped.
    sendBroadcast(Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(packageName))
    stopService(Intent(this, ClashVpnService::class.java))
}

@JvmName("stopClashServiceWith")
fun stopClashService(context: Context) = context.stopClashService()
