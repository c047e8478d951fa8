/*
 * Gson-mapped reply to an SMS code request, carrying a status code and message.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class GetSMSCodeRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null,
): BaseRsp
