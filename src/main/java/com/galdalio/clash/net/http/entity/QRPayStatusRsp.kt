/*
 * Gson-mapped status reply holding only msg and an integer code, both null if the JSON omits them.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class QRPayStatusRsp(

	@field:SerializedName("msg")
	val msg: String? = null,

	@field:SerializedName("code")
	val code: Int? = null
): BaseRsp {

	override fun toString(): String {
		return "QRPayRsp(msg=$msg, code=$code"
	}
}
