/*
 * Makes the activity's status bar transparent with the layout drawn beneath it, used as
 * with(activity).init() since init returns the same object.
 */
package com.galdalio.clash.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Transparent status bar with the content drawn under it. */
class StatusBarUtils private constructor(private val activity: Activity) {

    fun init(): StatusBarUtils {
        val window = activity.window
        // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
        // statusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN puts content under the status bar; LAYOUT_STABLE keeps the reported
        // insets steady when bars change.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        return this
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): StatusBarUtils = StatusBarUtils(activity)
    }
}
