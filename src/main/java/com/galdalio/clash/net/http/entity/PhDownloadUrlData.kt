/*
 * Payload of the download-link reply, where the JSON key apploadUrl fills downloadUrl and notice
 * is optional.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PhDownloadUrlData(
    @SerializedName("apploadUrl")
    val downloadUrl:String = "",
    @SerializedName("notice")
    val notice: String? = null
)
