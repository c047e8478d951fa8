// Stand-in for the VPN engine module: progress of a profile import (step `progress` of `max`).
package com.pelvarel.vpn.core.model

data class FetchStatus(val args: List<String>, val progress: Int, val max: Int)
