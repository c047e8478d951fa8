package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** data of AppVersionCheckRsp: the newer version the server offers. */
data class VersionCheckData(
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("isForce")
    val isForce: Int? = null
)
