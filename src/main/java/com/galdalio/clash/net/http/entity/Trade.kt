/*
 * Payment order reply filled by Gson from same-named keys; every field is nullable, and payType
 * holds a list of PayType entries.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class Trade(
    /**
     * 地址
     */
    @SerializedName("payUrl")
    var payUrl: String? = null,
    /**
     * 支付方式
     */
    @SerializedName("payType")
    var payType: List<PayType>? = null,
    @SerializedName("totalFee")
    val totalFee: String? = null,
    @SerializedName("outTradeNo")
    val outTradeNo: String? = null,
    @SerializedName("rechargeDays")
    val rechargeDays: String? = null,
    @SerializedName("userId")
    val userId: String? = null
) {

    /**
     * Lists every field but payType, so the payment options never appear in the printed text.
     */
    override fun toString(): String {
        return "Trade(totalFee=$totalFee, outTradeNo=$outTradeNo, rechargeDays=$rechargeDays, userId=$userId,payUrl=$payUrl)"
    }
}
