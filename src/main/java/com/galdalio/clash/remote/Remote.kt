package com.galdalio.clash.remote

import android.content.Context

/** Process-wide holder of the engine broadcasts; MainApplication calls launch once. */
object Remote {
    val broadcasts = Broadcasts()

    /**
     * Registers on the application context so the receivers outlive the activity that called
     * launch.
     */
    fun launch(context: Context) {
        broadcasts.register(context.applicationContext)
    }
}
