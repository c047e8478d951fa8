/*
 * Same registration reply shape as RegisterRsp, except data is read as a plain string; every field
 * defaults to null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RegisterRspOld(
    @SerializedName("validityPeriod")
    val validityPeriod: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("userid")
    val userid: String? = null
): BaseRsp
