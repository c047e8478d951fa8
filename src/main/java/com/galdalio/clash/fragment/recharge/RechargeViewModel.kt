/*
 * Builds the parameter maps for the recharge screen's card-balance, recharge-info, payment,
 * payment-status, login-check and order-history requests, and hands each request to the inherited
 * doAsync helpers with a HttpReqType tag. Most methods read the phone number and phToken from the
 * default MMKV store, so these must be saved before the methods run. Methods that also read
 * user_id call decodeString without a default, which returns null when the key is missing, so the
 * !! throws. The class declares no fields, and every method builds a new HttpApi from NetService.
 * The status queries need an outTradeNo that the caller already holds from an earlier order.
 */
package com.galdalio.clash.fragment.recharge

import android.util.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.Trade
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class RechargeViewModel : PublicViewMode() {

    /**
     * 获取点卡信息
     */
    fun getPointCardSurplus(userName: String, phToken: String) {
        Logger.d("获取点卡信息")
        val map = hashMapOf(
            "phoneNumber" to userName,
            "phToken" to phToken
        )
        // The API instance is created for each call and captured by the block, so the request that
        // doAsync runs uses this instance.
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.GET_POINTCARD_SURPLUS) {
            api.getPointCardSurplus(map)
        }
    }

    /**
     * 获取充值续费信息
     */
    fun getPhRechargeInfo(userName: String, phToken: String, userId: String) {
        Logger.d("获取充值续费信息")
        val map = hashMapOf(
            "phoneNumber" to userName,
            "userId" to userId,
            "phToken" to phToken
        )

        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // Each request kind passes its own HttpReqType tag, so a result can be matched to the call
        // that produced it.
        doAsync(HttpReqType.GET_RECHARGE_INFO) {
            api.phRechargeInfo(map)
        }
    }


    /**
     * 点卡支付
     */
    fun pay(payType: String, grade: Grade, point: String) {
        Logger.d("支付")
        // The empty-string defaults keep the !! on username and token from failing when those keys
        // were never stored; the request then goes out with empty values.
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // Pay types "1" and "2" always send a point card of "0", whatever point holds. Any other
        // type forwards point unchanged, so payType "3" with point "50" sends "50".
        val pointCard = if (payType == "1" || payType == "2") {
            "0"
        } else {
            point
        }
        // totalFee and rechargeDays are taken from the chosen grade and sent as strings.
        // terminalType is always "2".
        val map = hashMapOf(
            "phoneNumber" to userName,
            "userId" to userId,
            "phToken" to phToken,
            "totalFee" to "${grade.amount}",
            "rechargeDays" to grade.days.toString(),
            "payType" to payType,
            "pointCard" to pointCard,
            "terminalType" to "2"
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PAY) {
            api.phPay(map)
        }
    }

    /**
     * 点卡+支付方式
     */
    fun orderPayment(params: Trade, payModel: Int, payType: Int, payParam: String) {
        // These lines use android Log instead of Logger, so they go to logcat under their own tags
        // and print the whole Trade through its toString.
        Log.i("RechargeViewModel", "params:$params")
        Log.i("payType", "payType:$payType")
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        // Unlike pay, this map has no phToken or userId. The order is identified by the Trade's
        // outTradeNo and totalFee, and the two Int modes are sent as decimal strings, so payModel
        // 1 becomes "1".
        val map = hashMapOf(
            "phoneNumber" to userName,
            "totalFee" to params.totalFee,
            "outTradeNo" to params.outTradeNo,
            "payModel" to payModel.toString(),
            "payType" to payType.toString(),
            "payParam" to payParam
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.unionPay) {
            api.orderPayment(map)
        }
    }

    /**
     * 查询扫码二维码状态
     */
    fun codePayStatus(outTradeNo: String) {
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // The order is identified only by outTradeNo plus the stored credentials, so the value
        // must be the one from the order being checked.
        val map = hashMapOf(
            "phoneNumber" to userName,
            "phToken" to phToken,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.QRPAYSTATU) {
            api.appQRPayStatus(map)
        }
    }

    /**
     *  BiLaiPay
     */
    fun BiLaiPay(
        outTradeNo: String,
        grade: Grade,
        actualPaymentAmount: String,
        payType: String,
        device: String
    ) {
        Logger.d("RechargeViewModel:支付宝支付")
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // totalFee is actualPaymentAmount exactly as the caller passes it and is not derived from
        // grade. customizedProduct is a fixed label, and payType and device are passed through
        // unchanged.
        val map = hashMapOf(
            "phToken" to phToken,
            "phoneNumber" to userName,
            "payType" to payType,
            "totalFee" to actualPaymentAmount,
            "outTradeNo" to outTradeNo,
            "customizedProduct" to "八爪鱼",
            "device" to device

        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BILAIPAY) {
            api.bilaiPay(map)
        }
    }

    /**
     *  BiLaiWebPay
     */
    fun BiLaiWebPay(outTradeNo: String, grade: Grade, actualPaymentAmount: String) {
        Logger.d("BiLaiWebPay:web支付")
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phToken" to phToken,
            "phoneNumber" to userName,
            "totalFee" to actualPaymentAmount,
            "outTradeNo" to outTradeNo,
            "customizedProduct" to "八爪鱼"
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // This uses the same BILAIPAY tag as BiLaiPay, so results of both calls arrive under one
        // request type.
        doAsync(HttpReqType.BILAIPAY) {
            api.bilaiWebPay(map)
        }
    }
    /**
     * 查询BiLai支付状态
     */
    fun biLaiPayStatus(outTradeNo: String) {
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // Each status query sends the same three fields but is tagged differently: BILAIPAYSTATUS
        // here, and WEBPAYQUERY in webPayStatus.
        val map = hashMapOf(
            "phToken" to phToken,
            "phoneNumber" to userName,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.BILAIPAYSTATUS) {
            api.biLaiPayStatus(map)
        }
    }

    /**
     * 查询webPay状态
     */
    fun webPayStatus(outTradeNo: String) {
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val map = hashMapOf(
            "phToken" to phToken,
            "phoneNumber" to userName,
            "outTradeNo" to outTradeNo
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.WEBPAYQUERY) {
            api.webPayStatus(map)
        }
    }


    /**
     * 纯点卡支付方式
     */
    fun purePointCardPayment(
        grade: Grade,
        pointCard: String
    ) {
        val userName =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // payType is fixed at "3", so the map matches what pay builds for payType "3" field for
        // field. It goes to appPcPointCardPay under its own tag, and grade.amount.toString()
        // yields the same text as pay's string template.
        val map = hashMapOf(
            "phoneNumber" to userName,
            "userId" to userId,
            "phToken" to phToken,
            "totalFee" to grade.amount.toString(),
            "rechargeDays" to grade.days.toString(),
            "payType" to "3",
            "pointCard" to pointCard,
            "terminalType" to "2"
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.PURE_POINT_CARD_PAYMENT) {
            api.appPcPointCardPay(map)
        }
    }

    /**
     * 从后台检验登录状态
     */
    fun checkLogin(){
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // The credentials are read inside the block rather than before it, so they are read when
        // doAsyncEncodeStr runs the block. The call uses the EncodeStr API variant and names
        // CheckLoginRsp as the response class.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val userName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            api.checkLogin(
                mutableMapOf(
                    "phToken" to phToken,
                    "phoneNumber" to userName
                )
            )
        }
    }

    fun getPayClientSecret(productID: Int){
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val maplist = hashMapOf(
            "phoneNumber" to phoneNumber,
            "phToken" to phToken
        )
        // Gson writes the Int as a JSON number, so productID 7 gives the body {"id":7}. The phone
        // number and token travel separately in maplist.
        val mapBodys = hashMapOf<String, Any>(
            "id" to productID
        )
        val requestBody = Gson().toJson(mapBodys).toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(HttpReqType.StripeType) {
            api.getPayClientSecret(maplist,requestBody)
        }
    }


    fun getExpensesRecord(page: MemberRechargeActivity.PageInfo){
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber =
            MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // Only the page number varies between calls, taken from page.page, so page 2 sends
        // "pageno" = "2". The page size is always "5".
        val map = hashMapOf(
            "phoneNumber" to phoneNumber,
            "userId" to userId,
            "phToken" to phToken,
            "pageno" to page.page.toString(),
            "pageSize" to "5"
            )
        doAsync(HttpReqType.EXPENSES_RECORD) {
            api.phOrderList(map)
        }
    }

}
