/*
 * Deletes every stored profile through the shared binder and pauses for one second. If a
 * subscription URL is set and not empty, it then starts the fragment's timer and passes the URL
 * and binder to setSub2.
 */
package com.galdalio.clash.fragment.setting

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.act.UIMainActivity
import kotlinx.coroutines.delay

suspend fun SettingFragment.resetProfilesAndSub(){
    val profileBinder = UIMainActivity.profileBinder ?: return

    profileBinder.queryAll().forEach {
        Log.d( "setting profile delete ==>" + it.name)
        profileBinder.delete(it.uuid)
    }

    delay(1000)

    if(!UIMainActivity.subUrl.isNullOrEmpty()){
        startTimer()
        setSub2(UIMainActivity.subUrl!!, profileBinder)
    }
}
