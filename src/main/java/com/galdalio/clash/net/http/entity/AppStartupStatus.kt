/*
 * Gson-parsed envelope whose payload is a ConnectId; code is a String here, not an Int as in
 * AppDataInfoRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppStartupStatus(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: ConnectId? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
