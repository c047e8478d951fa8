/*
 * SMS-sending reply whose data stays a raw JsonElement, so any JSON shape under that key parses.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SendSmsRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: JsonElement? = null,
    @SerializedName("message")
    val message: String? = null
): BaseRsp
