/*
 * Declares the Retrofit contract for the client's backend. Each method maps to one HTTP call: its
 * path, headers and query or body parameters come from annotations, and the response is converted
 * into the declared return type. Most methods are suspend functions, so the caller awaits the
 * converted result inside a coroutine, and a network, HTTP-status or conversion failure is thrown
 * at that call. login2 instead returns a Retrofit Call, which the caller must execute or enqueue
 * itself. Many methods share a default token header that is read from the default MMKV store on
 * every call, so a newly stored token is used by the next request.
 */
package com.galdalio.clash.net.http

import com.tencent.mmkv.MMKV
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppStopStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.BiLaiNormalRsp
import com.galdalio.clash.net.http.entity.BiLaiPayStatusRsp
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetActivityRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.LoginRsp2
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.net.http.entity.NormalRspChangePsw
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.net.http.entity.QRPayRsp
import com.galdalio.clash.net.http.entity.QRPayStatusRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.SendSmsRsp
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.net.http.entity.WXPayRsp
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Implementations come from Retrofit's create call. Parameters declared through QueryMap go into
 * the URL query string even for POST, so those requests carry no form body, and Retrofit throws
 * IllegalArgumentException when building a request whose map holds a null key or value. Kotlin
 * evaluates the token default anew at each call; if the key is missing, the nullable result's
 * toString() gives the text null, which is sent as the header value. Callers may pass an explicit
 * token to override it. Paths with a leading slash replace the base URL's path, while paths
 * without one resolve beneath it.
 */
interface HttpApi {

    /**
     * The User-Agent comes from the annotation; no token and no parameters are sent, and the JSON
     * body is converted into StartingBeans.
     */
    @Headers("User-Agent: Octopus_Android")
    @GET("/netbarcloud/open/startImg")
    suspend fun splashBg(): StartingBeans

    /**
     * Returning a bare String requires the Retrofit instance to have a converter that can yield
     * the body as text. The path is absolute, so only the base URL's scheme and host are used.
     */
    @GET("/ymkefu.txt")
    suspend fun getKefuHost(): String

    /**
     * Follows the same text-fetch pattern as the method above. The body is returned as it arrives,
     * so any trimming or parsing of its content is left to the caller.
     */
    @GET("/ym-source/ym/main/host_ym.txt")
    suspend fun getHostGithub(): String

    /**
     * Sends no token and has no User-Agent annotation. A non-success HTTP status makes the suspend
     * call throw rather than return a string, so callers trying several host sources need to catch
     * per call.
     */
    @GET("/hosttaizi.txt")
    suspend fun getHostTZ(): String

    @GET("/hostdef.txt")
    suspend fun getHostDef(): String

    /**
     * Requests exactly the same path as getHost below, and both methods have identical
     * annotations. Any difference in what they return therefore comes only from the Retrofit
     * instance each one is called on.
     */
    @GET("/host_wf.txt")
    suspend fun getHostAWS(): String

    @GET("/host_wf.txt")
    suspend fun getHost(): String

    /**
     * A plain GET with no User-Agent annotation and no token, like the other text endpoints in
     * this group; the raw body text is the return value.
     */
    @GET("/ymregister.txt")
    suspend fun getRegister(): String

    /**
     * 忘记密码获取短信验证码
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phPwdSMSCode.do")
    suspend fun phPwdSMSCode(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): SendSmsRsp

    /**
     * Unlike phPwdSMSCode above, this call sends no token header, so it can be made before any
     * token has been stored. The caller supplies every field through the query map.
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phChangeForget.do")
    suspend fun phChangeForget(@QueryMap params: Map<String, String>): SendSmsRsp

    /**
     * 校验登录 token是否有效
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/userInfo.do")
    suspend fun checkLogin(@QueryMap params: Map<String, String>): String
    /**
     * 登录
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phLogin.do")
    fun login2(@QueryMap params: Map<String, String>): Call<LoginRsp2>

    /**
     * 登录
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phLogin.do")
    suspend fun login(@QueryMap params: Map<String, String>): LoginRsp

    /**
     * 注册
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/octopusRegister.do")
    suspend fun register(@QueryMap params: Map<String, String>): RegisterRsp

    /**
     * 加密注册
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appRegister.do")
    suspend fun registerByEncryption(@QueryMap params: Map<String, String>): RegisterRsp

    /**
     * 加密注册
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appRegister2")
    suspend fun encryptionRegister(@QueryMap params: Map<String, String>): RegisterRsp

    /**
     * 对接通用节点
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/ssrNode.do")
    suspend fun getNodes(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): String

    /**
     * 心跳上报
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/heartbeat.do")
    suspend fun heartbeat(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): String

    /**
     * 余量查询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/getPointCardSurplus.do")
    suspend fun getPointCardSurplus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalRsp

    /**
     * 查询vip信息
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phRechargeInfo.do")
    suspend fun phRechargeInfo(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): RechargeInfoRsp

    /**
     * 获取活动列表
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/getActivity")
    suspend fun getActivity(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): GetActivityRsp

    /**
     * 充值VIP
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/pointCardSurplusRecharge.do")
    suspend fun pointCardSurplusRecharge(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalMessageRsp

    /**
     * vip签到
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/sign.do")
    suspend fun VipSign(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): VipSignRsp

    /**
     * 充值VIP
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phPay.do")
    suspend fun phPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): PayRsp

    /**
     * 支付宝支付
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appAliPay.do")
    suspend fun appAliPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalRsp

    /**
     * 流水记录
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phOrderList.do")
    suspend fun phOrderList(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): ExpensesRecordRsp

    /**
     * 微信支付
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appWxPay.do")
    suspend fun appWxPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): WXPayRsp

    /**
     * 扫码支付
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phGetQRcode.do")
    suspend fun appQRPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): QRPayRsp

    /**
     * 扫码支付轮询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phPayStatus.do")
    suspend fun appQRPayStatus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): QRPayStatusRsp

    /**
     * pc端充值点卡
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appPcPointCardPay.do")
    suspend fun appPcPointCardPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalMessageRsp

    /**
     * PC端充值轮询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/pcPayStatus.do")
    suspend fun pcPayStatus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalRsp

    /**
     * 获取短信验证码
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appDataSMSCode.do")
    suspend fun appDataSMSCode(@QueryMap params: Map<String, String>): GetSMSCodeRsp

    /**
     * 赏金查询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appRewardAmount.do")
    suspend fun appRewardAmount(@QueryMap params: Map<String, String>): GetSMSCodeRsp

    /**
     * 信息修改
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appDataAlter.do")
    suspend fun appDataAlter(@QueryMap params: Map<String, String>): GetSMSCodeRsp

    /**
     * 获取app最新版本号
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/upgrade.do")
    suspend fun appUpgrade(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): AppVersionCheckRsp

    /**
     * 分享信息
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appShareInfo.do")
    suspend fun appShareInfo(@QueryMap params: Map<String, String>): AppShareInfoRsp

    /**
     * 数据查询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/appDataInfo.do")
    suspend fun appDataInfo(@QueryMap params: Map<String, String>): AppDataInfoRsp

    /**
     * 域名获取
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/api/getDomain")
    suspend fun getDomain(
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): String

    /**
     * 修改密码
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phChangePassword.do")
    suspend fun changePwd(@QueryMap params: Map<String, String>): NormalRspChangePsw

    /**
     * 毕莱支付
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/biLaiPay.do")
    suspend fun bilaiPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): BiLaiNormalRsp

    /**
     * 毕莱网页支付
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/biLaiUrlPay.do")
    suspend fun bilaiWebPay(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): BiLaiNormalRsp

    /**
     * 获取机场节点
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/airportNode.do")
    suspend fun getAirportNode(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): SubscriptionRsp

    /**
     * notice下载
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phDownloadUrl.do")
    suspend fun noticeAndUpdate(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): PhDownloadUrlRsp

    /**
     * 下载链接
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phDownloadUrl.do")
    suspend fun phDownloadUrl(@QueryMap params: Map<String, String>): RegisterRsp

    /**
     * 毕莱商户充值查询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/phBiLaiStatus.do")
    suspend fun biLaiPayStatus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): BiLaiPayStatusRsp

    /**
     * 启动时执行
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("netbarcloud/open/connection/add")
    suspend fun appStartupStatus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): AppStartupStatus

    /**
     * 支付轮询
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/unionPayStatus.do")
    suspend fun webPayStatus(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalMessageRsp

    /**
     * Unlike its neighbours, this method has no Headers annotation, so its User-Agent is whatever
     * the underlying OkHttp client sets. Its map is declared with nullable values, but Retrofit
     * still refuses a null value when building the request, so callers must drop or fill null
     * entries first. Because the parameter type is HashMap<String, String?>, a plain Map or a
     * HashMap<String, String> will not compile here.
     */
    @POST("/netbarcloud/vpn/unionPay.do")
    suspend fun orderPayment(
        @QueryMap params: HashMap<String, String?>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): PayRsp


    /**
     * Sends query parameters and a raw RequestBody together. RequestBody bypasses Retrofit's
     * converters, so its media type and bytes are exactly what the caller built. The path has no
     * leading slash and resolves under the base URL's path, and the response is read as
     * AppStopStatus, the same type the close call below uses.
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("netbarcloud/open/connection/update")
    suspend fun appUpStatus(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): AppStopStatus

    /**
     * The third of the connection paths, after add and update. All three omit the leading slash,
     * so they resolve relative to the base URL's path rather than its root. It shares
     * AppStopStatus with the update call, so handling for either response can be reused.
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("netbarcloud/open/connection/close")
    suspend fun appStopStatus(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): AppStopStatus

    /**
     * 上传日志
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/upload/uploadRequestLogs")
    suspend fun uploadRequestLogs(
        @Body body: RequestBody,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): NormalRsp

    /**
     * 获取stripe支付信息
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("netbarcloud/vpn/stripePay")
    suspend fun getPayClientSecret(
        @QueryMap params: Map<String, String>,
        @Body body: RequestBody,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): PayUploadParamData

    /**
     * 获取上传参数
     */
    @Headers("User-Agent: Octopus_Android")
    @POST("/netbarcloud/vpn/getOssAssumeRoleToken")
    suspend fun getUploadParameters(
        @QueryMap params: Map<String, String>,
        @Header("token") token: String = MMKV.defaultMMKV().decodeString("token").toString()
    ): UploadParamData

}
