/*
 * Gson-mapped response envelope holding a message, a code and one DomainData payload, each null
 * when its JSON key is absent.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName
import com.galdalio.clash.net.http.entity.BaseRsp

data class DomainRsp(
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: DomainData? = null
) : BaseRsp {

    override fun toString(): String {
        return "NodesRsp(msg=$msg, code=$code, data=$data)"
    }

}
