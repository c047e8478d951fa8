/*
 * Mutable holder of mobile, vpn and needBuy, each nullable and defaulting to null.
 */
package com.galdalio.clash.net.http.entity

data class PhLogin2(var mobile: String? = null, var vpn: String? = null, var needBuy: Boolean? = null
) {
}
