/*
 * Holds share text and a share URL from JSON; each stays null when its key is absent.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppShareInfoData(
    @SerializedName("shareInfo")
    val shareInfo: String? = null,
    @SerializedName("shareUrl")
    val shareUrl: String? = null
)
