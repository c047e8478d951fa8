/*
 * Gson-mapped envelope wrapping RechargeInfo; its code is a String and its text key is message,
 * unlike QRPayRsp's integer code and msg.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class RechargeInfoRsp(

	@field:SerializedName("code")
	val code: String? = null,

	@field:SerializedName("data")
	val data: RechargeInfo? = null,

	@field:SerializedName("message")
	val message: String? = null
): BaseRsp {

	override fun toString(): String {
		return "RechargeInfoRsp(code=$code, data=$data, message=$message)"
	}


}
