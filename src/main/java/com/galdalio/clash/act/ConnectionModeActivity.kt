/*
 * Lets the user pick between rule-based (PAC) and global proxy mode, and choose which apps the VPN
 * covers. On open it reads "global_model" from MMKV, shows it in the two check icons, sets
 * HomeFragment.isGlo and broadcasts the mode inside this app's package. Picking a mode saves it,
 * repeats those steps and closes with RESULT_OK. The application-mode row opens a popup that
 * highlights the saved "ApplicationMode". A pick there writes the matching AccessControlMode to
 * serStore, saves the string and updates the label.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.model.AccessControlMode
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.popwindow.CommonPopupWindow

class ConnectionModeActivity : BaseActivity() {
    private lateinit var aiBack: AppCompatImageView
    private lateinit var cardIntelligentModeSelect: ConstraintLayout
    private lateinit var aiIntelligentModeSelect: AppCompatImageView
    private lateinit var clGlobalMode: ConstraintLayout
    private lateinit var clAccessControlApplication: ConstraintLayout
    private lateinit var aiGlobalMode: AppCompatImageView
    private lateinit var proxyModeAtyVM: ProxyModeAtyVM
    private lateinit var clApplicationMode: ConstraintLayout
    /**
     * Label for the current access-control choice. It is set at the end of initView from the
     * stored key, and each popup pick rewrites it.
     */
    lateinit var  tbApplicationMode :TextView
     private lateinit var  popupWindow :CommonPopupWindow
    private lateinit var   layoutGravity :CommonPopupWindow.LayoutGravity
     /**
      * Only PAC and GLOBAL change anything in setBackground. PACKAGE reaches an empty branch, and
      * nothing in this class produces it.
      */
     enum class ProxyMode {
        PAC, GLOBAL, PACKAGE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.connection_mode_layout)
        proxyModeAtyVM=ViewModelProvider(this).get(ProxyModeAtyVM::class.java)
        initView()
    }
    private fun initView(){
        cardIntelligentModeSelect=findViewById(R.id.cardIntelligentModeSelect)
        clGlobalMode=findViewById(R.id.clGlobalMode)
        aiIntelligentModeSelect=findViewById(R.id.aiIntelligentModeSelect)
        aiGlobalMode=findViewById(R.id.aiGlobalMode)
        clApplicationMode=findViewById(R.id.clApplicationMode)
        clAccessControlApplication=findViewById(R.id.clAccessControlApplication)
        tbApplicationMode=findViewById(R.id.tbApplicationMode)
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            finish()
        }
        // A missing or false global_model means PAC. This first setBackground call also
        // broadcasts, so opening the screen announces the saved mode again even if the user
        // changes nothing.
        val proxyMode =  if (MMKV.defaultMMKV()
                .decodeBool("global_model",false)
        ) {
            ProxyMode.GLOBAL
        } else {
            ProxyMode.PAC
        }
        setBackground(proxyMode)
        clGlobalMode.setOnClickListener {
            // Saved first so the next visit opens in global mode. setBackground then updates the
            // icons and isGlo and broadcasts, and goFinish closes with RESULT_OK.
            MMKV.defaultMMKV().encode("global_model",true)
            setBackground(ProxyMode.GLOBAL)
            goFinish()
        }
        // Same steps as the global row but for PAC. Here the save comes after setBackground, which
        // is harmless because setBackground never reads the key.
        cardIntelligentModeSelect.setOnClickListener {
            setBackground(ProxyMode.PAC)
            MMKV.defaultMMKV().encode("global_model",false)
            goFinish()
        }
        clApplicationMode.setOnClickListener {
            // Access-control mode may only change while the proxy is stopped.
            if (HomeFragment.clashRunning) {
                RxToast.info("请关闭加速后再选择.")
                return@setOnClickListener
            }
            // A new popup with width 500 is built on every tap. Its initView reads the stored mode
            // each time, so the highlight follows the latest pick.
            popupWindow= object :CommonPopupWindow(this,R.layout.applicationmode_popwindow_item,500,ViewGroup.LayoutParams.WRAP_CONTENT){
                override fun initView() {
                    val LLAll=getContentView().findViewById<LinearLayout>(R.id.LLAll)
                    val TVAllApp=getContentView().findViewById<TextView>(R.id.TVAllApp)
                    val LLChoose=getContentView().findViewById<LinearLayout>(R.id.LLChoose)
                    val TVChoose=getContentView().findViewById<TextView>(R.id.TVChoose)
                    val LLNoChoose=getContentView().findViewById<LinearLayout>(R.id.LLNoChoose)
                    val TVNoChoose=getContentView().findViewById<TextView>(R.id.TVNoChoose)
                    val  ApplicationMode =  MMKV.defaultMMKV()
                        .decodeString("ApplicationMode")
                    // A missing or empty key is shown as AllApp, the accept-all default. Any other
                    // string leaves all three rows unhighlighted.
                    if (ApplicationMode.isNullOrEmpty()){
                        LLAll.setBackgroundResource(R.color.color_clash)
                        TVAllApp.setTextColor(resources.getColor(R.color.white))
                    }else if (ApplicationMode == "AllApp"){
                        LLAll.setBackgroundResource(R.color.color_clash)
                        TVAllApp.setTextColor(resources.getColor(R.color.white))
                    }else if (ApplicationMode == "ChooseApp"){
                        LLChoose.setBackgroundResource(R.color.color_clash)
                        TVChoose.setTextColor(resources.getColor(R.color.white))
                    }else if (ApplicationMode == "noChooseApp"){
                        LLNoChoose.setBackgroundResource(R.color.color_clash)
                        TVNoChoose.setTextColor(resources.getColor(R.color.white))
                    }
                    // Each row sets serStore.accessControlMode, saves a string under
                    // ApplicationMode and updates the label. The strings "AllApp", "ChooseApp" and
                    // "noChooseApp" must match the checks above and the label lookup at the end of
                    // initView.
                    LLAll.setOnClickListener {
                        //允许所有应用访问VPN
                        serStore.accessControlMode = AccessControlMode.AcceptAll
                        MMKV.defaultMMKV().encode("ApplicationMode","AllApp")
                        tbApplicationMode.setText(R.string.allow_all_apps)
                        // popupWindow here is CommonPopupWindow's own PopupWindow, not the field
                        // of this activity, so this closes the popup.
                        popupWindow.dismiss()
                    }
                    LLChoose.setOnClickListener {
                        //允许选定的应用访问VPN
                        serStore.accessControlMode = AccessControlMode.AcceptSelected
                        MMKV.defaultMMKV().encode("ApplicationMode","ChooseApp")
                        tbApplicationMode.setText(R.string.allow_selected_apps)
                        popupWindow.dismiss()
                    }
                    LLNoChoose.setOnClickListener {
                        //禁止选定的应用访问VPN
                        serStore.accessControlMode = AccessControlMode.DenySelected
                        MMKV.defaultMMKV().encode("ApplicationMode","noChooseApp")
                        tbApplicationMode.setText(R.string.deny_selected_apps)
                        popupWindow.dismiss()
                    }
                }

                override fun initEvent() {
                }

            }
            // Places the popup below the label, aligned to its left edge, with zero x and y
            // offsets.
            layoutGravity =CommonPopupWindow.LayoutGravity(CommonPopupWindow.LayoutGravity.ALIGN_LEFT or CommonPopupWindow.LayoutGravity.TO_BOTTOM)
            popupWindow.showBasedOnAnchor(tbApplicationMode,layoutGravity,0,0)
        }
        // This row has no clashRunning check, so it opens even while the proxy is running, unlike
        // the application-mode row.
        clAccessControlApplication.setOnClickListener {
            //跳转软件开启加速界面
            this.startActivity(Intent(this, InstallApplicationActivity::class.java))
        }
        // When the key is missing or empty the label keeps its layout text. Only the three known
        // strings replace it, for example "ChooseApp" shows allow_selected_apps.
        val  ApplicationMode =  MMKV.defaultMMKV()
            .decodeString("ApplicationMode","")
        if (!ApplicationMode.isNullOrEmpty()){
            when(ApplicationMode){
                "" -> tbApplicationMode.setText(R.string.allow_all_apps)
                "AllApp" -> tbApplicationMode.setText(R.string.allow_all_apps)
                "ChooseApp" -> tbApplicationMode.setText(R.string.allow_selected_apps)
                "noChooseApp" -> tbApplicationMode.setText(R.string.deny_selected_apps)
            }
        }
    }
    /**
     * Sets the two check icons, writes HomeFragment.isGlo and broadcasts the mode. PACKAGE and
     * null do nothing. For example, a saved global_model of true gives GLOBAL: aiGlobalMode is
     * selected, isGlo becomes true and the broadcast carries mode=true.
     */
    private fun setBackground(proxyMode: ProxyMode?) {
        when (proxyMode) {
            ProxyMode.PAC -> {
                HomeFragment.isGlo=(false)
                aiIntelligentModeSelect.isSelected = true
                aiGlobalMode.isSelected = false
                sendMode(false)
            }
            ProxyMode.GLOBAL->{
                HomeFragment.isGlo=(true)
                aiIntelligentModeSelect.isSelected = false
                aiGlobalMode.isSelected = true
                sendMode(true)
            }
            ProxyMode.PACKAGE->{}
            else -> {}
        }
    }
    /**
     * Sends Intents.ACTION_Glo_Mode with a boolean extra "mode". setPackage limits delivery to
     * receivers in this app's package.
     */
    private fun sendMode(isGlobal: Boolean) {
        val intent = Intent(Intents.ACTION_Glo_Mode)
        intent.putExtra("mode",isGlobal)
        sendBroadcast(intent.setPackage(packageName))
    }
    /**
     * The result Intent is empty, so the caller learns only that a mode was picked, not which one;
     * it must read global_model or isGlo to find out.
     */
    private fun goFinish() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
