/*
 * Gson-mapped response envelope whose data is a list of Node entries; msg, code and data stay null
 * when absent.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName
import com.galdalio.clash.net.http.entity.BaseRsp

data class NodesRsp(
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("data")
    val data: List<Node>? = null
) : BaseRsp {

    override fun toString(): String {
        return "NodesRsp(msg=$msg, code=$code, data=$data)"
    }

}
