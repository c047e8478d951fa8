/*
 * Reads the stored proxy sort; a missing key gives Default, and a stored name that is not a
 * ProxySort constant makes valueOf throw.
 */
package com.galdalio.clash.util

import android.content.Context
import com.pelvarel.vpn.core.model.ProxySort

/** UI preferences (SharedPreferences "ui"). */
class UiStore(context: Context) {
    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    val proxySort: ProxySort
        get() = ProxySort.valueOf(prefs.getString("proxy_sort", null) ?: ProxySort.Default.name)
}
