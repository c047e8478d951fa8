/*
 * Logs the app's version and a crash dump after launch, then keeps the coroutine alive by reading
 * events. Both values are read on Dispatchers.IO before anything is logged.
 */
package com.galdalio.clash.act

import android.os.Bundle
import com.pelvarel.vpn.common.compat.getVersionCodeCompat
import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.util.SystemLogcat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppCrashedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch {

            // The two reads run in turn, so the version is logged only after the dump is read.
            val packageInfo = withContext(Dispatchers.IO) {
                packageManager.getPackageInfo(packageName, 0)
            }
            val dump = withContext(Dispatchers.IO) {
                SystemLogcat.dumpCrash()
            }
            Log.i("App version: versionName = ${packageInfo.versionName} versionCode = ${packageInfo.getVersionCodeCompat()}")
            Log.e("Crash: $dump")
            // Each received event is ignored; the loop ends only when the scope is cancelled.
            while (isActive) {
                events.receive()
            }
        }
    }
}
