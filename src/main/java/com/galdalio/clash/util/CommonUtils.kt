package com.galdalio.clash.util

import android.app.Application
import com.galdalio.clash.app.MainApplication

object CommonUtils {
    /**
     * 4 to 64 letters, digits, '_', '.', '@' or '-'; spaces fail.
     */
    private val USERNAME_REGEX = Regex("^[A-Za-z0-9_.@\\-]{4,64}$")

    /**
     * Throws if called before MainApplication sets app.
     */
    fun getApp(): Application = MainApplication.app!!

    /** Phone numbers, emails and the device id all pass. */
    fun checkUsername(username: String): Boolean = USERNAME_REGEX.matches(username)
}
