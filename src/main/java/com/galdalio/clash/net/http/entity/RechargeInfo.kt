package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Both the list and its entries are nullable, so a missing key and null entries both need
 * handling.
 */
data class RechargeInfo(

	@field:SerializedName("gradeList")
	val grade: List<Grade>? = null,

	@field:SerializedName("customizedProduct")
	val customizedProduct: String? = null,

	@field:SerializedName("id")
	val id: Int? = null,

	@field:SerializedName("templateId")
	val templateId: Int? = null,

	@field:SerializedName("userId")
	val userId: String? = null
){
	/**
	 * Prints gradeList, the JSON key, rather than the property name grade.
	 */
	override fun toString(): String {
		return "RechargeInfo(gradeList=$grade, customizedProduct=$customizedProduct, id=$id, templateId=$templateId, userId=$userId)"
	}

}
