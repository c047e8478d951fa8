package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/** data of GetActivityRsp: one page of activities. */
data class ActivityDataWrapper(
    @SerializedName("data")
    val data: ActivityPage? = null
)

data class ActivityPage(
    @SerializedName("list")
    val list: MutableList<Activity_>? = null
)
