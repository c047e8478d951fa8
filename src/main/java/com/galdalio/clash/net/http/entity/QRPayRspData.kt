/*
 * Payload of a QR pay response: code_url and outTradeNo, filled by Gson from JSON keys of the same
 * names, null when absent.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayRspData(

	@field:SerializedName("code_url")
	val code_url: String? = null,

	@field:SerializedName("outTradeNo")
	val outTradeNo: String? = null
): BaseRsp {

	override fun toString(): String {
		return "NodesRsp(code_url=$code_url, outTradeNo=$outTradeNo)"
	}
}
