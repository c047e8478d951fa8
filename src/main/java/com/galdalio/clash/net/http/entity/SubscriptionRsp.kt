/*
 * Subscription reply whose message key is msg; data defaults to an empty string, and as a plain
 * class it defines toString by hand.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

class SubscriptionRsp(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("msg")
    val msg: String? = null,

    @SerializedName("data")
    val data: String = ""
) : BaseRsp {

    override fun toString(): String {
        return "SubscriptionRsp(msg=$msg, code=$code, data=$data)"
    }
}
