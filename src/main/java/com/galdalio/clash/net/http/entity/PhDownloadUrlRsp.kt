/*
 * Gson-mapped reply wrapping a numeric code, a message and an optional PhDownloadUrlData under
 * data.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PhDownloadUrlRsp (
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: PhDownloadUrlData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp
