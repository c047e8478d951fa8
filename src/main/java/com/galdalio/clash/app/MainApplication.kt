package com.galdalio.clash.app

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Process
import android.util.Log
import com.galdalio.clash.act.AppCrashedActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.UserData
import com.galdalio.clash.remote.Remote
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.stripe.android.PaymentConfiguration
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainApplication : Application() {

    companion object {
        var app: MainApplication? = null
        /** The signed-in user's data from the last check-login. */
        var userInfo: UserData? = null

        /** The app bundles no OAID SDK, so there is no advertising id to send. */
        fun getOAID(): String = ""
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        MMKV.initialize(this)
        Logger.addLogAdapter(AndroidLogAdapter())
        Remote.launch(this)
        PaymentConfiguration.init(this, MMKV.defaultMMKV().decodeString("stripe_publishable_key", "") ?: "")

        // An uncaught exception is kept under CrashLog (uploaded from Settings) and AppCrashedActivity opens.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            try {
                Log.e(Conf.TAG, "uncaught exception", e)
                saveCrash(e)
                startActivity(
                    Intent(this, AppCrashedActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            } finally {
                Process.killProcess(Process.myPid())
            }
        }
    }

    private fun saveCrash(e: Throwable) {
        val dir = getExternalFilesDir("CrashLog") ?: return
        val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        val time = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
        File(dir, "crash_$time.txt").writeText(
            "time=$time\nbrand=${Build.BRAND}\nmodel=${Build.MODEL}\nsdk=${Build.VERSION.SDK_INT}\n\n$trace"
        )
    }
}
