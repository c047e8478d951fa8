/*
 * Startup-screen reply wrapping a StartingBg; unlike its neighbours it has mutable fields and is
 * not a BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class StartingBeans(
    @SerializedName("code")
    var code: String? = null,

    @SerializedName("data")
    var data: StartingBg? = null,

    @SerializedName("message")
    var message: String? = null
)
