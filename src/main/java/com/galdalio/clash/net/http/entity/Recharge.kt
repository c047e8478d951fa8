/*
 * Recharge figures; unlike the other entities here, its fields are non-null types and carry no
 * SerializedName annotations.
 */
package com.galdalio.clash.net.http.entity

data class Recharge(

    val freeDays: Int,
    val totalTime: Int,
    val amountTotal: Long,
	val amountPer:Long
) : BaseRsp {
    override fun toString(): String {
        return "Recharge(freeDays=$freeDays, totalTime=$totalTime, amountTotal=$amountTotal, amountPer=$amountPer)"
    }
}
