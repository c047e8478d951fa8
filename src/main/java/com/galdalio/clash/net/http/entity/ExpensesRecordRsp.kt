/*
 * Response envelope with a string code, a message and an optional page of expense records, typed
 * as BaseRsp.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ExpensesRecordRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("data")
    val data: ExpensesRecordData? = null,
    @SerializedName("message")
    val message: String? = null
) : BaseRsp {
    /**
     * Calling super replaces the generated field listing with the default class name and hash.
     */
    override fun toString(): String {
        return super.toString()
    }
}
