// Stand-in for the VPN engine module: the managers run in-process, so wrapping hands back the manager itself.
package com.pelvarel.vpn.service.remote

fun IClashManager.wrap(): IClashManager = this

fun IProfileManager.wrap(): IProfileManager = this
