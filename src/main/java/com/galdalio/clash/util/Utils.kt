/*
 * Device identity and IPv4 lookup, input format checks, view sizing and a reflective OS check;
 * only getUniqueID keeps state, a generated id stored in MMKV under unique_id.
 */
package com.galdalio.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.tencent.mmkv.MMKV
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlin.random.Random

object Utils {
    private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")
    /**
     * Eleven digits: a leading 1, then 3 to 9, then nine more, e.g. 13800000000.
     */
    private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

    /** ANDROID_ID, or a random id kept in MMKV when there is none. */
    @SuppressLint("HardwareIds")
    fun getUniqueID(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The generated id is used only when ANDROID_ID is null or empty; once stored, later calls
        // return the same value.
        if (!androidId.isNullOrEmpty()) return androidId
        val mmkv = MMKV.defaultMMKV()
        var id = mmkv.decodeString("unique_id")
        if (id.isNullOrEmpty()) {
            // 32 hex characters: a random UUID with its four hyphens removed.
            id = UUID.randomUUID().toString().replace("-", "")
            mmkv.encode("unique_id", id)
        }
        return id
    }

    /** First non-loopback IPv4 address; "" when unknown. */
    fun getIPAddress(): String {
        try {
            // Interfaces are scanned in the order the system lists them, and the first
            // non-loopback IPv4 address wins.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
            for (ni in interfaces.toList()) {
                for (address in ni.inetAddresses.toList()) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun isEmail(s: String): Boolean = EMAIL_REGEX.matches(s)

    fun isPhoneNumber(s: String): Boolean = PHONE_REGEX.matches(s)

    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun setLayoutMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        // The view must already carry MarginLayoutParams, or the cast throws.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(left, top, right, bottom)
        view.requestLayout()
    }

    /** Random int in [min, max]. */
    fun generateRandomTwoDigitNumber(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    fun isHarmonyOs(): Boolean {
        return try {
            // The receiver passed to invoke is ignored for a static method; any failure, including
            // an absent class, yields false.
            val clz = Class.forName("com.huawei.system.BuildEx")
            "harmony" == clz.getMethod("getOsBrand").invoke(clz)
        } catch (e: Throwable) {
            false
        }
    }
}
