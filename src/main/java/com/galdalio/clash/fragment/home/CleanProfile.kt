/*
 * Deletes every profile that profileBinder.queryAll returns, by uuid. When the binder is unset it
 * only logs and returns.
 */
package com.galdalio.clash.fragment.home

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.act.UIMainActivity

private suspend fun cleanProfile() {
    val profileBinder = UIMainActivity.profileBinder
    if (profileBinder == null) {
        Log.d("profileBinder is null")
        return
    }
    for (item in profileBinder.queryAll()) {
        Log.d("cleanProfile go delete name==>" + item.name + ", uuid==>" + item.uuid)
        profileBinder.delete(item.uuid)
    }
}
