/*
 * Null-tolerant wrappers over the Utils regex checks, plus a test for one fixed package being
 * installed, where NameNotFoundException means not installed.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.pm.PackageManager

object PayUtils {
    fun isEmail(s: String?): Boolean = !s.isNullOrBlank() && Utils.isEmail(s)

    fun isPhoneNumber(s: String?): Boolean = !s.isNullOrBlank() && Utils.isPhoneNumber(s)

    fun isAlipayInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
