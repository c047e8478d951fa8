package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * The data of RegisterRsp; it does not implement BaseRsp. validityPeriod arrives as a string for
 * callers to parse.
 */
data class RegisterData(
    @field:SerializedName("phoneNumber")
    val phoneNumber: String? = null,

    @field:SerializedName("userid")
    val userid: String? = null,


    @field:SerializedName("validityPeriod")
    val validityPeriod: String? = null
) {
    override fun toString(): String {
        return "RegisterData(phoneNumber=$phoneNumber, userid=$userid, validityPeriod=$validityPeriod)"
    }
}
