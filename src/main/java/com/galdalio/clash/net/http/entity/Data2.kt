/*
 * Same three nullable, mutable fields as Data, but a separate type that cannot be used in place of
 * it.
 */
package com.galdalio.clash.net.http.entity

data class Data2(
    var phToken: String? = null,
    var vpnToken: String? = null,
    var userId: String? = null
)
