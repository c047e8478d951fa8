/*
 * Gson-mapped payment response whose code and message are declared non-null, with an optional
 * PayParamData payload.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

data class PayUploadParamData(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: PayParamData?
)
