/*
 * Startup-page image payload; exist is false when its key is missing, while img stays null.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

data class StartingBg(
    /**
     * 启动页图片是否存在
     */
    @SerializedName("exist")
    var exist: Boolean = false,

    /**
     * 启动页图片
     */
    @SerializedName("img")
    var img: String? = null
)
