/*
 * Lets the user pick between PAC and global proxy routing and choose how apps are admitted to the
 * tunnel. The routing choice is saved under the MMKV key "global_model", passed to
 * NewAccFragment.setGlo and broadcast within this package; picking a routing row also returns
 * RESULT_OK and closes the screen. The app mode is saved under "ApplicationMode", passed to
 * serStore and shown in TVApplicationModeTxt. It is chosen from a popup that opens only while
 * NewAccFragment.clashRunning is false. initView binds views and reads both saved values, so it
 * must run after setContentView.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider

import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.model.AccessControlMode
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.popwindow.CommonPopupWindow

class ProxyModeActivity : BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var radio_but_pac: ImageView
    private lateinit var radio_but_global: ImageView
    private lateinit var llPacMode: LinearLayout
    private lateinit var llGlobalMode: LinearLayout
    private lateinit var llApplicationMode: LinearLayout
    lateinit var TVApplicationModeTxt: TextView
    private lateinit var llControlApplication: LinearLayout
    private lateinit var radioApplicationMode: RadioButton
    /**
     * Replaced by a new popup on each tap of the app-mode row; the old instance is not reused.
     */
    private var popupWindow: CommonPopupWindow? = null
    private var layoutGravity: CommonPopupWindow.LayoutGravity? = null
    var proxyModeAtyVM: ProxyModeAtyVM? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxymodel)
        // ViewModelProvider scopes the view model to this activity, so it outlives configuration
        // changes such as rotation.
        proxyModeAtyVM = ViewModelProvider(this).get(ProxyModeAtyVM::class.java)
        // Every findViewById in initView needs the layout already inflated by setContentView.
        initView()
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        radio_but_pac = findViewById(R.id.radio_but_pac)
        radio_but_global = findViewById(R.id.radio_but_global)
        llPacMode = findViewById(R.id.ll_pac_mode)
        llGlobalMode = findViewById(R.id.ll_global_model)
        llApplicationMode = findViewById(R.id.llApplicationMode)
        TVApplicationModeTxt = findViewById(R.id.TVApplicationModeTxt)
        llControlApplication = findViewById(R.id.llControlApplication)
        radioApplicationMode = findViewById(R.id.radioApplicationMode)
        // Defaults to false, so a first launch with nothing saved shows PAC.
        val isGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        aiBack.setOnClickListener { finish() }
        Log.d("initView isGlobal==>$isGlobal")
        // Applying the saved mode here also runs setGlo and sendMode, so merely opening the screen
        // rebroadcasts the current routing mode.
        setBackground(if (isGlobal) ProxyMode.GLOBAL else ProxyMode.PAC)
        // The row and its radio icon do the same thing; in both cases the value is saved before
        // goFinish closes the screen.
        llPacMode.setOnClickListener {
            setBackground(ProxyMode.PAC)
            MMKV.defaultMMKV().encode("global_model", false)
            goFinish()
        }
        llGlobalMode.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", true)
            setBackground(ProxyMode.GLOBAL)
            goFinish()
        }
        radioApplicationMode.setOnClickListener {
        }
        radio_but_pac.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", false)
            setBackground(ProxyMode.PAC)
            goFinish()
        }
        radio_but_global.setOnClickListener {
            MMKV.defaultMMKV().encode("global_model", true)
            setBackground(ProxyMode.GLOBAL)
            goFinish()
        }
        // If the key is unset or empty, or holds a value not matched below, the label keeps the
        // text from the layout.
        var ApplicationMode = MMKV.defaultMMKV().decodeString("ApplicationMode", "")
        if (!ApplicationMode.isNullOrEmpty()) {
            when (ApplicationMode) {
                "AllApp" -> {
                    TVApplicationModeTxt.setText(R.string.allow_all_apps)
                }
                "ChooseApp" -> {
                    TVApplicationModeTxt.setText(R.string.allow_selected_apps)
                }
                "noChooseApp" -> {
                    TVApplicationModeTxt.setText(R.string.deny_selected_apps)
                }
                "" -> {
                    TVApplicationModeTxt.setText(R.string.allow_all_apps)
                }
            }
        }
        llApplicationMode.setOnClickListener {
            // While acceleration is running, an info toast is shown and the popup is not built, so
            // the access mode cannot change under a live session.
            if (NewAccFragment.clashRunning){
                RxToast.info("请关闭加速后再选择.")
                return@setOnClickListener
            }
            // The popup is 500 pixels wide and as tall as its content.
            popupWindow = object :
        CommonPopupWindow(this, R.layout.applicationmode_popwindow_item, 500, ViewGroup.LayoutParams.WRAP_CONTENT) {
                override fun initView() {
                    val root = contentView
                    val LLAll = root.findViewById<LinearLayout>(R.id.LLAll)
                    val TVAllApp = root.findViewById<TextView>(R.id.TVAllApp)
                    val LLChoose = root.findViewById<LinearLayout>(R.id.LLChoose)
                    val TVChoose = root.findViewById<TextView>(R.id.TVChoose)
                    val LLNoChoose = root.findViewById<LinearLayout>(R.id.LLNoChoose)
                    val TVNoChoose = root.findViewById<TextView>(R.id.TVNoChoose)
                    // This read has no default. Null or empty highlights the all-apps option,
                    // matching the all-apps label shown elsewhere for an unset mode.
                    val ApplicationMode = MMKV.defaultMMKV().decodeString("ApplicationMode")
                    if (!ApplicationMode.isNullOrEmpty()) {
                        if (ApplicationMode.equals("AllApp")) {
                            LLAll.setBackgroundResource(R.color.color_clash)
                            TVAllApp.setTextColor(resources.getColor(R.color.white))
                        } else if (ApplicationMode.equals("ChooseApp")) {
                            LLChoose.setBackgroundResource(R.color.color_clash)
                            TVChoose.setTextColor(resources.getColor(R.color.white))
                        } else if (ApplicationMode.equals("noChooseApp")) {
                            LLNoChoose.setBackgroundResource(R.color.color_clash)
                            TVNoChoose.setTextColor(resources.getColor(R.color.white))
                        }
                    } else{
                        LLAll.setBackgroundResource(R.color.color_clash)
                        TVAllApp.setTextColor(resources.getColor(R.color.white))
                    }

                    // Each option follows the same order. It updates serStore so the service side
                    // sees the mode, saves the string key that the startup code reads back,
                    // refreshes the label and closes the popup.
                    LLAll.setOnClickListener {
                        serStore.setAccessControlMode(AccessControlMode.AcceptAll)
                        MMKV.defaultMMKV().encode("ApplicationMode", "AllApp")
                        TVApplicationModeTxt.setText(R.string.allow_all_apps)
                        popupWindow.dismiss()
                    }
                    LLChoose.setOnClickListener {
                        serStore.setAccessControlMode(AccessControlMode.AcceptSelected)
                        MMKV.defaultMMKV().encode("ApplicationMode", "ChooseApp")
                        TVApplicationModeTxt.setText(R.string.allow_selected_apps)
                        popupWindow.dismiss()
                    }
                    LLNoChoose.setOnClickListener {
                        serStore.setAccessControlMode(AccessControlMode.DenySelected)
                        MMKV.defaultMMKV().encode("ApplicationMode", "noChooseApp")
                        TVApplicationModeTxt.setText(R.string.deny_selected_apps)
                        popupWindow.dismiss()
                    }
                }

                override fun initEvent() {

                }
            }
            // Gravity flags placing the popup relative to its anchor
            layoutGravity = CommonPopupWindow.LayoutGravity(CommonPopupWindow.LayoutGravity.ALIGN_LEFT or CommonPopupWindow.LayoutGravity.TO_BOTTOM)
            // Opens just below the label, aligned with its left edge, with no extra offset.
            popupWindow!!.showBasedOnAnchor(TVApplicationModeTxt, layoutGravity, 0, 0)
        }
        llControlApplication.setOnClickListener {
            // Opens the app picker without waiting for a result; the mode chosen here is not
            // changed by it.
            startActivity(Intent(this@ProxyModeActivity, InstallApplicationActivity::class.java))
        }
    }

    /**
     * The empty Intent carries no data. RESULT_OK only tells the caller that a routing row was
     * tapped.
     */
    private fun goFinish() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Highlights the chosen routing row and icon, resets the other row to the plain background and
     * always unchecks radioApplicationMode. It then syncs NewAccFragment and broadcasts the mode.
     * For example, GLOBAL gives setGlo(true), radio_but_global selected and a broadcast with
     * mode=true. PACKAGE changes nothing.
     */
    private fun setBackground(proxyMode: ProxyMode) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                NewAccFragment.setGlo(false)
                radio_but_global.isSelected = false
                radio_but_pac.isSelected = true
                radioApplicationMode.isChecked = false
                llPacMode.setBackgroundResource(R.drawable.proxy_shape_bg)
                llGlobalMode.setBackgroundResource(R.drawable.proxy_model_shape_bg)
                llApplicationMode.setBackgroundResource(R.drawable.proxy_model_shape_bg)
                sendMode(false)
            }
            ProxyMode.GLOBAL -> {
                NewAccFragment.setGlo(true)
                radio_but_global.isSelected = true
                radio_but_pac.isSelected = false
                radioApplicationMode.isChecked = false
                llPacMode.setBackgroundResource(R.drawable.proxy_model_shape_bg)
                llGlobalMode.setBackgroundResource(R.drawable.proxy_shape_bg)
                llApplicationMode.setBackgroundResource(R.drawable.proxy_model_shape_bg)
                sendMode(true)
            }
            ProxyMode.PACKAGE ->{

            }
        }
    }

    /**
     * setPackage limits delivery to receivers in this app. The "mode" extra is true for global and
     * false for PAC.
     */
    fun sendMode(isGlobal: Boolean) {
        val message = Intent(Intents.ACTION_Glo_Mode)
        message.putExtra("mode", isGlobal)
        sendBroadcast(message.setPackage(packageName))
    }

    /**
     * Only PAC and GLOBAL are passed to setBackground by the code here.
     */
    enum class ProxyMode {
        PAC, GLOBAL,PACKAGE
    }
}
