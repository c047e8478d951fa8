/*
 * Recharge configuration for a user: a list of Grade entries plus product, id, template and user
 * identifiers, all nullable.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Does not implement BaseRsp; it is nested as the data field of RechargeInfoRsp.
 */
data class RechargeInfo(

	@field:SerializedName("gradeList")
	val gradeList: List<Grade>? = null,

	@field:SerializedName("customizedProduct")
	val customizedProduct: String? = null,

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("templateId")
	val templateId: Int? = null,

	@field:SerializedName("userId")
	val userId: String? = null
){
	override fun toString(): String {
		return "RechargeInfo(gradeList=$gradeList, customizedProduct=$customizedProduct, id=$id, templateId=$templateId, userId=$userId)"
	}

}
