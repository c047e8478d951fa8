/*
 * Deletes every profile that the shared binder on UIMainActivity returns from queryAll, and logs
 * each one by name and uuid.
 */
package com.galdalio.clash.fragment.setting

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.act.UIMainActivity

suspend fun cleanProfile(){
    val profileBinder = UIMainActivity.profileBinder
    // With no binder set, nothing is deleted.
    if (profileBinder == null) {
        Log.d("profileBinder is null")
        return
    }

    val list = profileBinder.queryAll()
    list.forEach { profile ->
        Log.d("cleanProfile go delete name==>" + profile.name + ", uuid==>" + profile.uuid)
        profileBinder.delete(profile.uuid)
    }
}
