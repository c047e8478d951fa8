/*
 * Gson-mapped payment order reply giving a trade number plus a payment URL, QR code and URL
 * scheme. Unlike the sibling responses, it does not implement BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class BiLaiRsp(
    @SerializedName("code")
    val code: Int? = null ,
    @SerializedName("trade_no")
    val trade_no: String? = null,
    @SerializedName("payurl")
    val payurl: String? = null,
    @SerializedName("qrcode")
    val qrcode: String? = null,
    @SerializedName("urlscheme")
    val urlscheme: String? = null
)
