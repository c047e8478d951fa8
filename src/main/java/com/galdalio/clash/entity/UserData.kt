/*
 * Holds a user's account and VPN subscription state as read from JSON by Gson, with each property
 * bound to the JSON key named in its SerializedName annotation. The userVpnList property holds a
 * list of UserVpnListItem records, one for each product entry. The class only carries data:
 * equality, hashing and copy come from the data class, and toString is overridden.
 */
package com.galdalio.clash.entity

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key missing from the JSON leaves its property null. The
 * exception is vpnExpireTime, which is a non-null Long and stays 0 instead.
 */
data class UserData(
    @SerializedName("identifier") val identifier: String? = null,
    @SerializedName("selectProductId") val selectProductId: Int? = null,
    @SerializedName("vpnServerIntervalTime") val vpnServerIntervalTime: Int? = null,
    @SerializedName("productName") val productName: String? = null,
    @SerializedName("expired") val expired: Boolean? = null,
    @SerializedName("vpnExpireTime") val vpnExpireTime: Long = 0,
    @SerializedName("mobilePhone") val mobilePhone: String? = null,
    @SerializedName("needBuy") val needBuy: Boolean? = null,
    @SerializedName("identityType") val identityType: String? = null,
    @SerializedName("userVpnList") val userVpnList: List<UserVpnListItem>? = null,
    @SerializedName("identityId") val identityId: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("vpnServerToken") val vpnServerToken: String? = null,
    @SerializedName("userCommand") val userCommand: String? = null,
    @SerializedName("intervalTime") val intervalTime: Int? = null,
    @SerializedName("openVpn") val openVpn: Boolean? = null,
    @SerializedName("isPerfect") val isPerfect: Boolean? = null
) {
    // userCommand and isPerfect are left out of the string form
    override fun toString(): String =
        "UserData(identifier=$identifier, selectProductId=$selectProductId, vpnServerIntervalTime=" +
            "$vpnServerIntervalTime, productName=$productName, expired=$expired, vpnExpireTime=" +
            "$vpnExpireTime, mobilePhone=$mobilePhone, needBuy=$needBuy, identityType=" +
            "$identityType, userVpnList=$userVpnList, identityId=$identityId, nickname=" +
            "$nickname, vpnServerToken=$vpnServerToken, intervalTime=$intervalTime, openVpn=" +
            "$openVpn)"
}
