/*
 * Gson-parsed response envelope that pairs an Int code and a message with an AppDataInfoData
 * payload.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: AppDataInfoData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
