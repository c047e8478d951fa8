// Stand-in for the VPN engine module: receives the progress of a profile import.
package com.pelvarel.vpn.service.remote

import com.pelvarel.vpn.core.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}
