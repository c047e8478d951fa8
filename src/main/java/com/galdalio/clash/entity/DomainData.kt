package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

data class DomainData(
    /** 0: proxy everything except the list; otherwise proxy only the list. */
    @SerializedName("proxyPattern")
    val proxyPattern: Int? = null,
    @SerializedName("domain")
    val domain: List<String>? = null
)
