package com.galdalio.clash.conf

import android.content.Context

object Conf {
    const val TAG = "Clash"

    /** Name of the app's own Clash profile; fixed, so it is found again on every run. */
    fun getClashConfName(context: Context?): String = "clash_config"
}
