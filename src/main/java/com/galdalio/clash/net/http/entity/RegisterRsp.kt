/*
 * Gson fills this registration reply from same-named JSON keys; absent keys stay null, and data
 * nests a RegisterData object.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RegisterRsp(
    @SerializedName("validityPeriod")
    val validityPeriod: String? = null,
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: RegisterData? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("userid")
    val userid: String? = null
) : BaseRsp
