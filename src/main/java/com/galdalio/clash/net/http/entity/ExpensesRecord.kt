/*
 * One recharge record as mapped by Gson; every field is nullable with a null default, so keys
 * missing from the JSON stay null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Money and date values arrive as strings and need parsing before use, while id, payType and
 * rechargeDays are ints.
 */
data class ExpensesRecord(
    @SerializedName("rechargeDate")
    val rechargeDate: String? = null,
    @SerializedName("orderNumber")
    val orderNumber: String? = null,
    @SerializedName("payType")
    val payType: Int? = null,
    @SerializedName("rechargeValidity")
    val rechargeValidity: String? = null,
    @SerializedName("pointCard")
    val pointCard: String? = null,
    @SerializedName("actuallyPaid")
    val actuallyPaid: String? = null,
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("rechargeDays")
    val rechargeDays: Int? = null,
    @SerializedName("rechargeMoney")
    val rechargeMoney: String? = null
)
