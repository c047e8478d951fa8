/*
 * Builds the request for one page of expense records from the phone number, token and user id
 * stored in MMKV. It runs that request through the base class's doAsync, tagged EXPENSES_RECORD so
 * the activity can tell its results apart.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.MemberRechargeActivity.PageInfo
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ExpensesRecordVM : BaseViewMode() {

    fun getExpensesRecord(page: PageInfo) {
        val httpApi = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Unlike the two reads above, this has no default, so it requires user_id to have been
        // stored beforehand.
        val userId: String = MMKV.defaultMMKV().decodeString("user_id")!!
        val params = hashMapOf(
            "phoneNumber" to phoneNumber,
            "userId" to userId,
            "phToken" to phToken,
            "pageno" to page.page.toString(),
            "pageSize" to "5",
        )
        doAsync(HttpReqType.EXPENSES_RECORD) {
            httpApi.phOrderList(params)
        }
    }
}
