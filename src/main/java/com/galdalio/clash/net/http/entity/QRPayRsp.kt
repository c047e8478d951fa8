/*
 * Gson-mapped response envelope carrying msg, a numeric code and a QRPayRspData payload, each left
 * null when the JSON omits it.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayRsp(

	@field:SerializedName("msg")
	val msg: String? = null,

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("data")
	val data: QRPayRspData? = null
): BaseRsp {

	override fun toString(): String {
		return "QRPayRsp(msg=$msg, code=$code, data=$data)"
	}
}
