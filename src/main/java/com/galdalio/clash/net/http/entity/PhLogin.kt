/*
 * Mutable holder for a mobile number, a vpn value and whether buying is needed.
 */
package com.galdalio.clash.net.http.entity

data class PhLogin (
    var mobile: String? = null,
    var vpn: String? = null,
    var needBuy: Boolean? = null
)
