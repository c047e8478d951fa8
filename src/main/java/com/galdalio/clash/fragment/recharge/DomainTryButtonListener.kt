/*
 * Handles the domain-choice dialog buttons: retry requests recharge info again with stored
 * credentials through the fragment's view model, and cancel dismisses the dialog.
 */
package com.galdalio.clash.fragment.recharge

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.view.dialog.DialogDoMainChoose

class DomainTryButtonListener(private val fragment: RechargeFragment) :
    DialogDoMainChoose.OnTryButtonListener {

    override fun tryButton() {
        val rememberUsername =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Unlike the other keys this has no default, so a stored user_id is required or the !!
        // throws.
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        fragment.viewModel.getPhRechargeInfo(rememberUsername, phToken, userId)
    }

    override fun cancel() {
        Log.d("tryButton CHECK_LOGIN cancel")
        fragment.dialogDoMainChoose?.dismiss()
    }
}
