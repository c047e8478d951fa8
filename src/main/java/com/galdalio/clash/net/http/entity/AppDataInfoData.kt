/*
 * Holds a response payload that Gson parses; absent keys keep the defaults of null and an empty
 * string.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class AppDataInfoData(
    @SerializedName("dataGiftdays")
    val dataGiftdays: Int? = null,
    @SerializedName("rewardTotalAmount")
    val rewardTotalAmount: String? = ""
)
