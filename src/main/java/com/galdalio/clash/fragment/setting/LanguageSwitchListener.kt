/*
 * Handles a tap in the language list. For ids 1, 2 and 3 it marks the tapped item chosen and sets
 * the configuration's locale to simplified Chinese, Hong Kong Chinese or English. It then passes a
 * label and that locale to the fragment's updateActivity and shows a toast.
 */
package com.galdalio.clash.fragment.setting

import android.content.res.Configuration
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import java.util.Locale

class LanguageSwitchListener(
    private val config: Configuration,
    private val fragment: SettingFragment,
    private val bottomSheetDialog: BottomSheetDialog
) : LanguageAdapter.onItemClickListener {
    override fun onItemClick(languageInfoList: MutableList<LanguageInfoEntity>, position: Int) {

        val languageId = languageInfoList[position].id
        // Tapping the item that is already chosen changes nothing and only closes the sheet.
        if (!languageInfoList[position].isChoose) {
            // Any other id falls through with no change.
            when (languageId) {
                1 -> {
                    languageInfoList[position].isChoose = true
                    config.locale = Locale.CHINA
                    fragment.updateActivity("Chinese-CN", Locale.CHINA)
                    RxToast.success("切换为简体中文！")
                }
                2 -> {
                    languageInfoList[position].isChoose = true
                    config.locale = Locale("zh", "HK")
                    fragment.updateActivity("Chinese-HK", Locale("zh", "HK"))
                    RxToast.success("切換爲中文繁體！")
                }
                3 -> {
                    languageInfoList[position].isChoose = true
                    config.locale = Locale.ENGLISH
                    fragment.updateActivity("English", Locale.ENGLISH)
                    RxToast.success("Switch to English！")
                }
            }

        }
        // The sheet closes in every case, whether or not the language changed.
        bottomSheetDialog.dismiss()
    }
}
