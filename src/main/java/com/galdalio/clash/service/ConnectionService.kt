package com.galdalio.clash.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver

/**
 * Runs while a VPN connection is up and pings the starter's ResultReceiver ("receiver" extra) at
 * a fixed interval, so the starter reports the connection's status to the server each time.
 */
class ConnectionService : Service() {

    companion object {
        const val PING_INTERVAL = 60_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var receiver: ResultReceiver? = null

    private val ping = object : Runnable {
        override fun run() {
            // The result code is always 0; the only payload is the current time in milliseconds,
            // as a string under "data".
            receiver?.send(0, Bundle().apply { putString("data", System.currentTimeMillis().toString()) })
            // Reschedules itself, so pings repeat every PING_INTERVAL (60 s) until the callbacks
            // are removed.
            handler.postDelayed(this, PING_INTERVAL)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without a "receiver" extra leaves any running ping as it is.
        intent?.getParcelableExtra<ResultReceiver>("receiver")?.let {
            receiver = it
            // A repeated start replaces the receiver and restarts the countdown, so a second ping
            // loop is never added.
            handler.removeCallbacks(ping)
            handler.postDelayed(ping, PING_INTERVAL)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(ping)
        receiver = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
