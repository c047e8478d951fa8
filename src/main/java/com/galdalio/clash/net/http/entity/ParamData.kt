package com.galdalio.clash.net.http.entity

/**
 * Without SerializedName, Gson matches JSON keys to these exact property names.
 */
data class ParamData(
    val requestId: String?,
    val credentials: Credentials?,
    val assumedRoleUser: AssumedRoleUser?
)
