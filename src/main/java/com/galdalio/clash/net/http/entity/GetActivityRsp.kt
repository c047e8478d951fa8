/*
 * Activity response whose code is an Int and whose fields are non-null with no defaults.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class GetActivityRsp(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: ActivityDataWrapper
)
