/*
 * Lists every launcher activity on the device with its icon and lets the user mark which apps are
 * chosen. Choices are saved in MMKV in two forms: a JSON list of AppInfoEntity under
 * "appSettingInfo" and a package-name set under "APP_SETTING_PACKAGE_INFO". That same set is also
 * assigned to serStore.packages and serStore.accessControlPackages. onCreate shows the loading
 * dialog and wires the listeners through initView, then onResume loads the apps off the main
 * thread, marks the saved ones, attaches the adapter and hides the dialog. Row clicks toggle one
 * entry, the header toggles all of them, and the fields index, indexBase and isSelectAll decide
 * what the header shows.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvarel.vpn.common.log.Log.d
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.AppInfoEntity
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.adapter.InstallApplicationAdapter
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InstallApplicationActivity : BaseActivity() {
    /**
     * The listener reads this adapter's list and selectAllMain reads its choose list, so both work
     * on the rows that onResume handed to notifyAdapter.
     */
    val iAAdapter = InstallApplicationAdapter()
    private lateinit var AIVBack: AppCompatImageView
    private lateinit var RvIcon: RecyclerView
    private lateinit var tableTitle: ConstraintLayout
    private lateinit var TVChooseName: TextView
    private lateinit var tableTitleCB: ImageView
    /**
     * The dialog is created on the first showLoadingDialog call and reused after that; it stays
     * null until then.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    /**
     * Decides what a header click does: when false it selects every row, when true it clears every
     * row.
     */
    private var isSelectAll = false
    /**
     * Counts selections for the "all chosen" check in onItemClick. It starts at 0 and is seeded
     * with the saved count only when onResume finds every listed app already saved.
     */
    private var index = 0
    /**
     * Starts at the number of saved entries and moves by one with each toggle, so it tracks the
     * total chosen count that picks the header icon.
     */
    private var indexBase = 0
    /**
     * In-memory copy of the saved JSON list, which onItemClick replaces with a fresh parse of MMKV
     * before each change.
     */
    private var saveAppInfo: MutableList<AppInfoEntity> = mutableListOf()
    /**
     * The serStore fields are assigned this same set instance, so later edits to it are visible
     * through them until selectAllMain or onResume replaces state.
     */
    private var saveAppPackageSet: MutableSet<String> = mutableSetOf()

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_application)
        // Lets the layout draw under the status bar with dark status icons; initView then pushes
        // the app bar down by the status bar height to compensate.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // MainScope dispatches on the main thread; the package query and icon conversion run on
        // IO, and the list is attached back on the main thread.
        MainScope().launch {
            // A missing key and an empty string are both treated as "nothing saved yet".
            val noSavedApps =
                MMKV.defaultMMKV().decodeString("appSettingInfo", "").isNullOrEmpty()
            if (noSavedApps) {
                val allLauncherIconPackages = withContext(Dispatchers.IO) {
                    getAllLauncherIconPackages(this@InstallApplicationActivity)
                }
                // Both branches reverse the query order, so the list appears in the same order
                // whether or not a selection is saved.
                allLauncherIconPackages.reverse()
                iAAdapter.notifyAdapter(allLauncherIconPackages, this@InstallApplicationActivity)
            } else {
                val accessControlJson = MMKV.defaultMMKV().decodeString("appSettingInfo")
                val openAccessControlToken: TypeToken<ArrayList<AppInfoEntity>> =
                    object : TypeToken<ArrayList<AppInfoEntity>>() {}
                // Gson builds an ArrayList for this TypeToken, which is why the cast to
                // MutableList succeeds.
                saveAppInfo = Gson().fromJson<Any>(
                    accessControlJson,
                    openAccessControlToken.type
                ) as MutableList<AppInfoEntity>

                // 提取已保存列表中的 packageName
                for (item in saveAppInfo) {
                    saveAppPackageSet.add(item.packageName)
                }


                val apps = withContext(Dispatchers.IO) { getAllLauncherIconPackages(this@InstallApplicationActivity) }
                apps.reverse()
                // A row is marked only when both package name and label match a saved entry; a
                // saved entry with the same package but a renamed label leaves the row unchosen.
                for (app in apps) {
                    for (saved in saveAppInfo) {
                        if (app.packageName == saved.packageName && app.label == saved.label) {
                            app.isChoose = true
                        }
                    }
                }
                // Seeds the running chosen count with the saved count, for example 3 saved entries
                // give indexBase = 3 before any click.
                indexBase = saveAppInfo.size
                iAAdapter.notifyAdapter(apps, this@InstallApplicationActivity)
                Log.i(
                    "levelInstall",
                    "saveAppInfo:::${saveAppInfo.size}, allLauncherIconPackages::::${apps.size}"
                )
                // Compares counts only: with 12 listed apps and 12 saved entries the header shows
                // the cancel text and the full icon, and index becomes 12.
                if (apps.size == saveAppInfo.size) {
                    isSelectAll = true
                    TVChooseName.text =
                        resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                    tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    index = saveAppInfo.size
                } else if (saveAppInfo.size > 0) {
                    TVChooseName.text = resources.getString(R.string.SelectAll)
                    tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                }
            }
            // Sets the layout manager and adapter again on every resume and closes the dialog that
            // initView opened.
            runOnUiThread {
                RvIcon.layoutManager =
                    LinearLayoutManager(this@InstallApplicationActivity)
                RvIcon.adapter = iAAdapter
                hideLoadingDialog()
            }
        }
    }

    private fun initView() {
        // The dialog stays up until onResume has built the list.
        showLoadingDialog(resources.getString(R.string.LoadingProgress))
        val appBar: AppBarLayout = findViewById(R.id.appBar)
        val statusBarHeight = Utils.getStatusBarHeight(this)
        // Offsets the app bar by the status bar height because onCreate made the content draw
        // under the status bar.
        Utils.setLayoutMargins(appBar, 0, statusBarHeight, 0, 0)
        RvIcon = findViewById(R.id.RvIcon)
        findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).setTitle(resources.getString(R.string.SubApplicationProxy))
        AIVBack = findViewById(R.id.AIVBack)
        AIVBack.setOnClickListener {
            finish()
        }
        tableTitleCB = findViewById(R.id.tableTitleCB)
        tableTitle = findViewById(R.id.tableTitle)
        TVChooseName = findViewById(R.id.TVChooseName)

        iAAdapter.setListener(object :
            InstallApplicationAdapter.onItemClickListener {
            // Re-reads the saved JSON on every click, so MMKV rather than saveAppInfo is the
            // starting point for each change. After either branch, the package set is written and
            // pushed to serStore, and the rows are redrawn.
            override fun onItemClick(appInfoList: MutableList<AppInfoEntity>, position: Int) {
                val entity = appInfoList.get(position)
                val isChoose = entity.isChoose
                val savedJson = MMKV.defaultMMKV().decodeString("appSettingInfo", "")
                // isChoose is nullable; the !! throws a NullPointerException if an entity arrives
                // without a value.
                if (!isChoose!!) {
                    index += 1
                    entity.isChoose = true
                    // index reaching the list size means every row is now chosen, for example the
                    // 8th selection in a list of 8.
                    if (index == appInfoList.size) {
                        isSelectAll = true
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    }
                    indexBase += 1

                    // With 8 rows and indexBase going from 7 to 8, the header gets the full icon;
                    // below 8 it gets the partial icon.
                    if (indexBase == appInfoList.size) {
                        isSelectAll = true
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
                    } else if (indexBase < appInfoList.size) {
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                    }
                    // With nothing saved, the stored list and the set both restart from this
                    // single entity.
                    if (savedJson.isNullOrEmpty()) {
                        saveAppInfo.clear()
                        saveAppInfo.add(entity)
                        saveAppPackageSet.clear()
                        saveAppPackageSet.add(entity.packageName)
                        val gson = Gson()
                        MMKV.defaultMMKV().encode("appSettingInfo", gson.toJson(saveAppInfo))
                    } else {
                        saveAppInfo.clear()
                        val openAccessControlToken: TypeToken<ArrayList<AppInfoEntity>> =
                            object :
                                TypeToken<ArrayList<AppInfoEntity>>() {}
                        // The clicked entity is appended to the freshly parsed list as is, and its
                        // package name is added to the set.
                        saveAppInfo = Gson().fromJson<Any>(
                            savedJson,
                            openAccessControlToken.type
                        ) as MutableList<AppInfoEntity>
                        saveAppInfo.add(entity)
                        saveAppPackageSet.add(entity.packageName)
                        val gson = Gson()
                        MMKV.defaultMMKV().encode("appSettingInfo", gson.toJson(saveAppInfo))
                    }
                } else {
                    // Deselect path: both counters drop by one and select-all is switched off
                    // before the header is redrawn.
                    entity.isChoose = false
                    index -= 1
                    indexBase -= 1
                    isSelectAll = false
                    // With one or more remaining choices the header shows the partial icon; with
                    // none it shows the empty icon.
                    if (indexBase >= 1) {
                        TVChooseName.text =
                            resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_xianzhongjian)
                    } else if (indexBase < 1) {
                        TVChooseName.text = getString(R.string.SelectAll)
                        tableTitleCB.setImageResource(R.drawable.ic_weixianzhong)
                    }
                    // When no JSON is saved, the stored list is left alone, but the set is still
                    // written and pushed below.
                    if (!savedJson.isNullOrEmpty()) {
                        saveAppInfo.clear()
                        saveAppInfo = Gson().fromJson<Any>(
                            savedJson,
                            object : TypeToken<ArrayList<AppInfoEntity>>() {}.type
                        ) as MutableList<AppInfoEntity>
                        var removeIndex = -1
                        // The loop keeps the last index whose package name and label both match
                        // the entry, and that position is removed below, if there is one.
                        for ((i, appInfoEntity) in saveAppInfo.withIndex()) {
                            if (appInfoEntity.packageName == entity.packageName && appInfoEntity.label == entity.label) {
                                removeIndex = i
                            }
                        }
                        if (removeIndex >= 0) saveAppInfo.removeAt(removeIndex)
                        // The set is keyed by package name only, so removing one entry drops the
                        // package even if another saved entry shares it.
                        saveAppPackageSet.remove(entity.packageName)

                        val gson = Gson()
                        MMKV.defaultMMKV().encode("appSettingInfo", gson.toJson(saveAppInfo))
                    }
                }
                // Runs after both branches, so the stored set always reflects the in-memory one
                // after a click.
                MMKV.defaultMMKV().encode("APP_SETTING_PACKAGE_INFO", saveAppPackageSet)

                // Both serStore fields receive the same set object.
                serStore.packages = saveAppPackageSet
                serStore.accessControlPackages = saveAppPackageSet
                for (item in saveAppPackageSet) {
                    d("saveAppPackageSet item==>$item")
                }
                // Redraws every row, since the clicked row and the header counters may both have
                // changed.
                iAAdapter.notifyDataSetChanged()
            }

        })
        tableTitle.setOnClickListener {
            selectAllMain()
        }
    }

    /**
     * Toggles between all chosen and none chosen based on isSelectAll, then rewrites both MMKV
     * keys and the serStore fields to match.
     */
    private fun selectAllMain() {
        if (!isSelectAll) {
            var j = 0
            while (j < iAAdapter.choose.size) {
                iAAdapter.choose[j].isChoose = true
                j++
            }
            // Both counters jump to the full count, so the next single deselect in onItemClick
            // brings indexBase to size - 1.
            index = iAAdapter.choose.size // update checkbox number
            indexBase = iAAdapter.choose.size // back to origin number
            TVChooseName.text =
                resources.getString(R.string.cancel) + resources.getString(R.string.SelectAll)
            tableTitleCB.setImageResource(R.drawable.ic_xianzhong)
            isSelectAll = true
            val apps = iAAdapter.choose
            //update save appInfo to string json
            for (app in apps) {
                app.isChoose = true
            }
            // Select-all stores every listed app as chosen, and their package names as the set
            // pushed to the store.
            MMKV.defaultMMKV().removeValueForKey("appSettingInfo")
            val gson = Gson()
            // Stores the adapter's whole list, base64 icons included, as the saved JSON.
            MMKV.defaultMMKV().encode("appSettingInfo", gson.toJson(apps))
            saveAppPackageSet.clear()
            for (app in apps) saveAppPackageSet.add(app.packageName)
            MMKV.defaultMMKV().encode("APP_SETTING_PACKAGE_INFO", saveAppPackageSet)
            serStore.packages = saveAppPackageSet
            serStore.accessControlPackages = saveAppPackageSet
        } else {
            // Clearing unmarks every row, resets both counters to 0 and removes both MMKV keys.
            var j = 0
            while (j < iAAdapter.choose.size) {
                iAAdapter.choose[j].isChoose = false
                j++
            }
            index = 0 // update checkbox number
            indexBase = 0 // back to origin number
            TVChooseName.text = getString(R.string.SelectAll)
            tableTitleCB.setImageResource(R.drawable.ic_weixianzhong)
            isSelectAll = false
            // remove appInfo json string
            MMKV.defaultMMKV().removeValueForKey("appSettingInfo")
            // remove packageName string info
            MMKV.defaultMMKV().removeValueForKey("APP_SETTING_PACKAGE_INFO")
            saveAppPackageSet.clear()
            // serStore gets the now-empty set, the same instance that later clicks fill again.
            serStore.packages = saveAppPackageSet
            serStore.accessControlPackages = saveAppPackageSet
        }
        iAAdapter.notifyDataSetChanged()
    }

    /**
     * Queries MAIN/LAUNCHER activities with MATCH_ALL and builds one entry per activity, so a
     * package with two launcher activities appears twice. onResume calls it on the IO dispatcher.
     */
    fun getAllLauncherIconPackages(context: Context): MutableList<AppInfoEntity> {
        val installedPackages = mutableListOf<AppInfoEntity>()
        val intent = Intent().apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolveInfos: MutableList<ResolveInfo> =
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        for (info in resolveInfos) {
            // getApplicationInfo throws PackageManager.NameNotFoundException if the package is no
            // longer installed.
            val target: ApplicationInfo = packageManager.getApplicationInfo(
                info.activityInfo.packageName, PackageManager.GET_META_DATA
            )
            // Skips activities that run in the process named "com.galdalio.clash:background".
            if (info.activityInfo.processName == "com.galdalio.clash:background") {
                continue
            } else {
                // Loads the activity's icon, which can differ from the application icon.
                val icon: Drawable = info.activityInfo.loadIcon(packageManager)
                val iconBase64 = drawableToString(icon)
                // An entry whose icon cannot be converted is left out of the list and only logged.
                if (iconBase64 != null) {
                    val label =
                        packageManager.getApplicationLabel(target).toString()
                    // Later matching and the stored package set all use this package name.
                    val packageName: String = info.activityInfo.packageName
                    val appInfo =
                        AppInfoEntity(
                            label = label,
                            packageName = packageName,
                            icon = iconBase64,
                            isChoose = false
                        )
                    installedPackages.add(appInfo)
                } else {
                    Log.i("LevelTST", "转换数据有问题！！")
                }
            }
        }
        return installedPackages
    }


    /**
     * Draws the drawable into a bitmap at its intrinsic size, encodes it as PNG and returns Base64
     * text. It returns null only when the drawable is null.
     */
    private fun drawableToString(drawable: Drawable?): String? {
        var base64String: String? = null
        if (drawable != null) {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.draw(canvas)

            // Sets the initial buffer to the uncompressed size, for example a 96 x 96 icon gives
            // 96 * 96 * 4 = 36864 bytes; the stream grows if it needs more.
            val size = bitmap.width * bitmap.height * 4
            val baos = ByteArrayOutputStream(size)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageBytes = baos.toByteArray()
            // Base64.DEFAULT inserts line breaks into the output; the string is stored as it is in
            // icon.
            base64String = Base64.encodeToString(imageBytes, Base64.DEFAULT)
        }
        return base64String
    }

    /**
     * 显示加载等待框
     *
     * @param content 加载框显示内容
     */
    private fun showLoadingDialog(content: String) {
        // Reuses a single dialog, so repeated calls only update the message.
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.setMessage(content)
        // Showing the dialog only when it is hidden avoids a second show call on a dialog that is
        // already visible.
        if (!rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.show()
        }
    }

    /**
     * 隐藏 关闭加载等待框
     */
    private fun hideLoadingDialog() {
        // Cancels only a dialog that exists and is showing, so calling this before
        // showLoadingDialog or twice in a row does nothing.
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that is still showing, so it does not outlive the activity's window.
        hideLoadingDialog()
    }
}
