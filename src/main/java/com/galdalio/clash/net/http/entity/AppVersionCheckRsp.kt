/*
 * Gson-mapped reply to an app version check, carrying a numeric code, a message and nested version
 * data.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppVersionCheckRsp(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: VersionCheckData? = null,
    @SerializedName("message")
    val message: String? = null
): BaseRsp
