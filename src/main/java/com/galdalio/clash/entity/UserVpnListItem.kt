/*
 * Describes one product entry in UserData.userVpnList, read by Gson from the expireTime, productId
 * and productName keys.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

data class UserVpnListItem(
    @SerializedName("expireTime") val expireTime: Long? = null,
    @SerializedName("productId") val productId: Int? = null,
    @SerializedName("productName") val productName: String? = null
)
