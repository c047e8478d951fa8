package com.galdalio.clash.listener

import com.galdalio.clash.net.http.entity.Activity_

interface MyAdapterListener {
    fun onMyItemChildClickListener(itemBean: Activity_)
}
