/*
 * Describes one payment option as mapped by Gson; every field is mutable and nullable, so an
 * absent JSON key leaves null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class PayType (
    @SerializedName("id")
    var id: Int?  = null,
    @SerializedName("templateId")
    var templateId: Int?  = null,
    @SerializedName("payModel")
    var payModel: Int?  = null,
    @SerializedName("payChannel")
    var payChannel: String? = null,
    @SerializedName("payType")
    var payType: Int? = null,
    @SerializedName("payParam")
    var payParam: String? = null,
    @SerializedName("payOrder")
    var payOrder: Int? = null
)
