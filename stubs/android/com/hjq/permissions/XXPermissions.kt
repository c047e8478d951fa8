// Stand-in for XXPermissions' com.hjq.permissions.XXPermissions (the library is not served here).
// Built on the platform: ContextCompat.checkSelfPermission, the runtime permission request
// (ActivityCompat.requestPermissions through the activity's result registry) and, for
// MANAGE_EXTERNAL_STORAGE on Android 11+, the all-files-access settings screen.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger

class XXPermissions private constructor(private val context: Context) {

    companion object {
        private val seq = AtomicInteger()

        @JvmStatic
        fun with(context: Context): XXPermissions = XXPermissions(context)

        @JvmStatic
        fun with(fragment: Fragment): XXPermissions = XXPermissions(fragment.requireActivity())

        /** Opens the screen where the user can grant the permissions by hand. */
        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE) &&
                !Environment.isExternalStorageManager()
            ) {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            }.setData(Uri.parse("package:" + context.packageName))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun isSpecial(permission: String) =
            permission == Permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        private fun isGranted(context: Context, permission: String): Boolean = when {
            isSpecial(permission) -> Environment.isExternalStorageManager()
            // Before Android 11 all-files access is the storage permissions.
            permission == Permission.MANAGE_EXTERNAL_STORAGE ->
                Permission.Group.STORAGE.all { isGranted(context, it) }
            else -> ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    private val permissions = LinkedHashSet<String>()

    fun permission(permission: String): XXPermissions = apply { permissions.add(permission) }

    fun permission(permissions: Array<String>): XXPermissions =
        apply { this.permissions.addAll(permissions) }

    /** Asks for what is missing, then reports granted and denied permissions to the callback. */
    fun request(callback: OnPermissionCallback) {
        val all = permissions.toList()
        val activity = context as? ComponentActivity
        // Without a ComponentActivity, or when every permission is already held, this stub
        // delivers the current state at once. The real XXPermissions needs an Activity: given
        // none, it throws in debug mode and otherwise never calls back.
        if (activity == null || all.all { isGranted(context, it) }) {
            deliver(all, callback)
            return
        }
        requestSpecial(activity, all) {
            val runtime = all.filter { !isSpecial(it) && !isGranted(activity, it) }
                .flatMap { if (it == Permission.MANAGE_EXTERNAL_STORAGE) Permission.Group.STORAGE.toList() else listOf(it) }
                .distinct()
            if (runtime.isEmpty()) {
                deliver(all, callback)
            } else {
                launchOnce(
                    activity, ActivityResultContracts.RequestMultiplePermissions(), runtime.toTypedArray()
                ) { deliver(all, callback) }
            }
        }
    }

    private fun requestSpecial(activity: ComponentActivity, all: List<String>, next: () -> Unit) {
        if (all.none { isSpecial(it) && !isGranted(activity, it) }) {
            next()
            return
        }
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            .setData(Uri.parse("package:" + activity.packageName))
        launchOnce(activity, ActivityResultContracts.StartActivityForResult(), intent) { next() }
    }

    private fun <I, O> launchOnce(
        activity: ComponentActivity,
        contract: androidx.activity.result.contract.ActivityResultContract<I, O>,
        input: I,
        onResult: () -> Unit
    ) {
        var launcher: ActivityResultLauncher<I>? = null
        launcher = activity.activityResultRegistry.register(
            "XXPermissions#" + seq.incrementAndGet(), contract
        ) {
            launcher?.unregister()
            onResult()
        }
        launcher.launch(input)
    }

    private fun deliver(all: List<String>, callback: OnPermissionCallback) {
        val granted = all.filter { isGranted(context, it) }
        val denied = all.filter { it !in granted }
        if (denied.isEmpty()) {
            callback.onGranted(granted, true)
            return
        }
        if (granted.isNotEmpty()) callback.onGranted(granted, false)
        // Denied for good: a runtime permission the system will no longer ask for.
        val activity = context as? Activity
        val doNotAskAgain = activity != null && denied.any {
            !isSpecial(it) && it != Permission.MANAGE_EXTERNAL_STORAGE &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        callback.onDenied(denied, doNotAskAgain)
    }
}
