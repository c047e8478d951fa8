/*
 * Holds one activity record that Gson reads from JSON, with each property bound to its JSON key by
 * @SerializedName.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so Gson fills the fields without a Kotlin constructor; a missing key
 * can leave a non-null String property holding null.
 */
data class Activity_(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("awardDay")
    val awardDay: Int,
    @SerializedName("vipRule")
    val vipRule: Int,
    @SerializedName("status")
    val status: Int,
    @SerializedName("redirectLink")
    val redirectLink: String,
    @SerializedName("copyContent")
    val copyContent: String,
    @SerializedName("clientType")
    val clientType: String,
    @SerializedName("clientTypeArray")
    val clientTypeArray: Any?,
    @SerializedName("startTime")
    val startTime: String?,
    @SerializedName("endTime")
    val endTime: String?,
    @SerializedName("createTime")
    val createTime: String
)
