/*
 * Heartbeat reply read by Gson. Absent keys keep their defaults, so code reads -2, and the JSON
 * key msg fills message.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class HeartBeatRsp(
    @SerializedName("code")
    var code: Int = -2,
    @SerializedName("validityPeriod")
    var validityPeriod: Long = 0,
    @SerializedName("data")
    var data: HeartbeatData? = null,
    @SerializedName("msg")
    var message: String? = "未知异常"
): BaseRsp
