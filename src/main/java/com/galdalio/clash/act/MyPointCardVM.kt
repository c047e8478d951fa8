/*
 * Builds the form fields for the two point-card requests and hands each call to doAsync. Each call
 * is tagged with the HttpReqType that the activity's callbacks switch on. Both calls read the
 * saved phone number and token from the default MMKV store, with an empty string as the fallback.
 */
package com.galdalio.clash.act

import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class MyPointCardVM:BaseViewMode() {
    fun rechargePointCard(cardCode:String){
        val api=NetService.getInstances().createHttps(HttpApi::class.java)
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val phToken=MMKV.defaultMMKV().decodeString("ph_token","")!!
        // The recharge body sends phoneNumber, cardCode and phToken; the balance query sends the
        // same fields without cardCode.
        val hashMap: HashMap<String, String> = hashMapOf(
            "phoneNumber" to username,
            "cardCode" to cardCode,
            "phToken" to phToken
        )
        doAsync(HttpReqType.POINT_CARD_RECHARGE){
            api.pointCardSurplusRecharge(hashMap)
        }
    }
    fun getPointCardSurplus(){
        val username=MMKV.defaultMMKV().decodeString("remember_username","")!!
        val phToken=MMKV.defaultMMKV().decodeString("ph_token","")!!
        Logger.d("获取点卡信息")
        val hashMap: HashMap<String, String> = hashMapOf(
            "phoneNumber" to username,
            "phToken" to phToken
        )
        val api=NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) {
            api.getPointCardSurplus(hashMap)
        }
    }
}
