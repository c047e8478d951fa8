/*
 * Wraps one connection id, which stays -1, not null, when the JSON omits it.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class ConnectId(
    @SerializedName("id")
    val id: Int? = -1
)
