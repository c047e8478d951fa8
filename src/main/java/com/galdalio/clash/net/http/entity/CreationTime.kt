/*
 * Gson-mapped timestamp split into calendar fields plus a Long time value, with every field
 * nullable and null when missing from the JSON.
 */
package com.galdalio.clash.net.http.entity

import com.google.gson.annotations.SerializedName

/**
 * Nothing ties time to the other fields, so they can disagree if the source sends mismatched
 * values.
 */
data class CreationTime(
    @SerializedName("date")
    val date: Int? = null,
    @SerializedName("hours")
    val hours: Int? = null,
    @SerializedName("seconds")
    val seconds: Int? = null,
    @SerializedName("month")
    val month: Int? = null,
    @SerializedName("timezoneOffset")
    val timezoneOffset: Int? = null,
    @SerializedName("year")
    val year: Int? = null,
    @SerializedName("minutes")
    val minutes: Int? = null,
    @SerializedName("time")
    val time: Long? = null,
    @SerializedName("day")
    val day: Int? = null
)
