package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Here code is an Int, not a String.
 */
data class UploadParamData(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: ParamData?
)
