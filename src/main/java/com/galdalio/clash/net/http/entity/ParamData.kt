package com.galdalio.clash.net.http.entity

/**
 * Without SerializedName, Gson matches JSON keys to these exact property names.
 */
data class ParamData(
    val requestId: String?,
    val credentials: Credentials?,
    val assumedRoleUser: AssumedRoleUser?,
    /** OSS endpoint given with the credentials, if any. */
    val endpoint: String? = null
)
