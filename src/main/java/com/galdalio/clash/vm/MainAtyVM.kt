/*
 * Builds and sends the main screen's server requests. Most public methods read the saved token and
 * phone number (some also the user id or current node) from the default MMKV store, add fixed
 * fields to a string map, and pass an HttpApi call with an HttpReqType tag to the inherited
 * doAsync or doAsyncEncodeStr. A Timer held by the class repeats the heartbeat request until
 * stopHeartBeat cancels it. getNodeOther follows a separate path: it fetches a YAML subscription
 * synchronously with OkHttp, reads traffic figures from a response header, and turns the proxies
 * list into ClashNodebBean objects delivered through an AsyncCallBackListener.
 */
package com.galdalio.clash.vm

import android.os.Build
import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.entity.Node
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.HeartBeatRsp
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class MainAtyVM : PublicViewMode() {
    /**
     * Both fields are null while no heartbeat is scheduled, and startHeartBeat checks only the
     * timer to decide whether to schedule one.
     */
    private var heartBeatTimer: Timer? = null
    private var heartBeatTask: TimerTask? = null


    /**
     * Requests notices and update info under the PHDOWNLOADURL tag and, unlike
     * getRuningNoticeInfo, sends no actType. Each !! below throws NullPointerException if its MMKV
     * read returns null instead of the "" default.
     */
    fun getNoticeInfo() {
        val apis = NetService.getInstances().createHttps(HttpApi::class.java)
        val userid = MMKV.defaultMMKV().decodeString("user_id", "")
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["userId"] = userid!!
        maps["phoneNumber"] = phoneNumber!!
        maps["phToken"] = phToken!!
        maps["osType"] = "1"
        doAsync(HttpReqType.PHDOWNLOADURL) { apis.noticeAndUpdate(maps) }
    }

    //获取运行时的消息通知
    fun getRuningNoticeInfo() {
        val apis = NetService.getInstances().createHttps(HttpApi::class.java)
        val userid = MMKV.defaultMMKV().decodeString("user_id", "")
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["userId"] = userid!!
        maps["phoneNumber"] = phoneNumber!!
        maps["phToken"] = phToken!!
        // The actType field is the only difference from getNoticeInfo's request, and the reply
        // comes back under its own GetRuningNotice tag.
        maps["actType"] = "Running"
        maps["osType"] = "1"
        doAsync(HttpReqType.GetRuningNotice) { apis.noticeAndUpdate(maps) }
    }

    fun checkLogin() {
        // Unlike the notice calls, this uses the createHttpsEncodeStr service and passes
        // CheckLoginRsp as the reply type to doAsyncEncodeStr.
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) { apis.checkLogin(maps) }
    }

    /**
     * Only the first call after construction or after stopHeartBeat starts a schedule. Later calls
     * return without changing anything.
     */
    fun startHeartBeat() {
        if (heartBeatTimer == null) {
            heartBeatTimer = Timer()
            heartBeatTask = object : TimerTask() {
                override fun run() {
                    Logger.d("心跳")
                    heartbeat()
                }
            }
            // The first heartbeat runs 100 s (1000 × 100 ms) after this call, then repeats every 10
            // minutes (1000 × 60 × 10 = 600000 ms) on the Timer's own thread. A running timer is
            // kept as it is, since a TimerTask can be scheduled only once.
            heartBeatTimer?.schedule(heartBeatTask, 1000L * 100, 1000L * 60 * 10)
        }
    }

    /**
     * Clearing the fields after cancelling lets the next startHeartBeat build a fresh Timer and
     * task, because a cancelled Timer cannot schedule again.
     */
    fun stopHeartBeat() {
        heartBeatTimer?.cancel()
        heartBeatTimer = null
        heartBeatTask?.cancel()
        heartBeatTask = null
    }


    /**
     * Runs on the Timer's thread each time the task fires. The node and credentials are read fresh
     * on every beat, so changes made between beats are sent.
     */
    private fun heartbeat() {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        var node: Node? = MMKV.defaultMMKV().decodeParcelable("current_node", Node::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = hashMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!
        maps["channelId"] = "1056"
        maps["plat"] = "Android"
        maps["ver"] = "1036"
        maps["platver"] = Build.VERSION.RELEASE
        maps["br"] = Build.BRAND
        // With no saved current_node, node?.id is null and toString gives the text "null", so
        // selectNodeId is always present.
        maps["selectNodeId"] = node?.id.toString()
        maps["md"] = Build.PRODUCT

        doAsyncEncodeStr(HttpReqType.HEARTBEAT, HeartBeatRsp::class.java) { apis.heartbeat(maps) }
    }

    fun appCheck() {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!
        // The same fixed values are sent by heartbeat as ver and channelId. Changing one here
        // without the other makes the two requests disagree.
        maps["versionNo"] = "1036"
        maps["versionType"] = "1"
        maps["invitationCode"] = "1056"
        Log.d("appCheck==>$maps")
        doAsync(HttpReqType.App_VERION_CHECK) { apis.appUpgrade(maps) }
    }


    //下载文件
    fun downLoadFile(url: String, downLoadListener: DownLoadListener) {
        // Bypasses doAsync and carries no HttpReqType tag. The listener is handed to NetService as
        // given.
        NetService.getInstances().downloadFile(url, downLoadListener)
    }


    /**
     * Sends only the two credentials, and the node list comes back under the GET_AIRNODES tag.
     */
    fun getAirNodes() {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()

        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!

        Log.d("new main getAirportNode")
        doAsync(HttpReqType.GET_AIRNODES) { apis.getAirportNode(maps) }
    }

    fun vipSign() {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!

        doAsync(HttpReqType.VIPSIGN) { apis.VipSign(maps) }
    }

    /**
     * Asks for the first page of at most five HOME-module activities, with clientTypeArray fixed
     * to "1".
     */
    fun getActivity() {
        val apis = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val maps = hashMapOf<String, String>()
        maps["phoneNumber"] = phoneNumber!!
        maps["phToken"] = phToken!!
        maps["pageNum"] = "1"
        maps["pageSize"] = "5"
        maps["clientTypeArray"] = "1"
        maps["moduleType"] = "HOME"
        doAsync(HttpReqType.GetActivity) { apis.getActivity(maps) }

    }

    fun getUploadParameters() {
        val apis = NetService.getInstances().createHttps(HttpApi::class.java)
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val maps = hashMapOf<String, String>()
        maps["phoneNumber"] = phoneNumber!!
        maps["phToken"] = phToken!!
        doAsync(HttpReqType.UploadParameters) { apis.getUploadParameters(maps) }
    }


    //其他订阅地址是yaml格式的 需要将其转成json字符串
    fun getNodeOther(url: String, listener: AsyncCallBackListener) {

        // execute() blocks the calling thread until the response arrives, so callers must run this
        // off the Android main thread. Otherwise the thrown exception reaches the catch and goes
        // to listener.err.
        Log.d("get_Node_Other start")
        try {

            // A new OkHttpClient is built for each call with a fixed User-Agent. The use block
            // closes the response, body included, on every exit path.
            OkHttpClient().newCall(
                Request.Builder()
                    .url(url)
                    .header("User-Agent", "ClashforWindows/0.19.23")
                    .build()
            ).execute().use {

                //处理订阅流量

                if (it.isSuccessful) {
                    // If the response has no subscription-userinfo header, or is not successful,
                    // faild is called.
                    if (it.headers.get("subscription-userinfo") != null) {

                        // The header is split on ';' and then on '='. For example, "upload=100;
                        // download=2048; total=10240; expire=1.5" gives upload 100, download 2048,
                        // total 10240 and expire 1500. Keys are matched with contains, so the
                        // leading space in " download" still matches.
                        var userInfoHeader: String? = it.headers.get("subscription-userinfo")
                        var upload: Long? = 0L
                        var download: Long? = 0L
                        var total: Long? = 0L
                        var expire: Long? = 0L

                        if (it.isSuccessful && userInfoHeader != null) {
                            val splitString: List<String>? = userInfoHeader.split(";")
                            if (splitString != null) {
                                for (string in splitString) {
                                    val keyString: List<String>? = string.split("=")

                                    if (keyString != null) {
                                        // A pair with no '=' has no index 1 and throws
                                        // IndexOutOfBoundsException. The outer catch logs it and reports err.
                                        if (keyString.get(0).contains("upload") && keyString.get(1).length > 0) {
                                            // longValueExact throws ArithmeticException for a
                                            // fractional value such as "1.5" or one beyond Long
                                            // range. That ends parsing and reaches listener.err.
                                            upload = BigDecimal(keyString.get(1)).longValueExact()
                                        } else if (keyString.get(0).contains("download") && keyString.get(1).length > 0) {
                                            download = BigDecimal(keyString.get(1)).longValueExact()
                                        } else if (keyString.get(0).contains("total") && keyString.get(1).length > 0) {
                                            total = BigDecimal(keyString.get(1)).longValueExact()
                                        } else if (keyString.get(0).contains("expire")) {
                                            if (keyString.get(1).length > 0 && keyString.get(1).length > 0) {
                                                // Only expire is parsed as a double, then multiplied
                                                // by 1000 and truncated, so "2.0004" becomes 2000.
                                                // An empty value leaves it at 0.
                                                expire = (java.lang.Double.parseDouble(keyString.get(1)) * 1000).toLong()
                                            }
                                        }

                                    }
                                }

                            }
                            // The four figures are only logged. None of them is passed to the
                            // listener.
                            Log.d("upload==>" + upload + ", download==>" + download + ", total==>" + total + ", expire==>" + expire)


                            val body = it.body
                            if (body != null) {
                                val clashString = body.string()
                                // SafeConstructor builds only standard YAML types such as maps,
                                // lists, strings and numbers, never arbitrary Java classes named
                                // by tags in the fetched text.
                                val yaml: Yaml = Yaml(SafeConstructor(LoaderOptions()))
                                // The document's top level must be a mapping. Otherwise the cast
                                // fails and the outer catch logs it and reports err.
                                val read: Map<*, *> = yaml.load(clashString)


                                val proxies = read.get("proxies")

                                if (proxies != null) {
                                    // SnakeYAML loads a YAML sequence as an ArrayList, so a
                                    // proxies value that is not a list throws ClassCastException
                                    // into the catch. If the proxies key or the body is missing,
                                    // no listener method is called.
                                    val list = proxies as ArrayList<*>
                                    val gson = Gson()

                                    val clashNodebBeans = mutableListOf<ClashNodebBean>()
                                    for (bean in list) {
                                        // Each proxy map is turned into JSON and back so that Gson
                                        // can fill ClashNodebBean by field name. Keys with no
                                        // matching field are dropped.
                                        val beanToString = gson.toJson(bean).toString()
                                        val clashNodebBean =
                                            gson.fromJson(beanToString, ClashNodebBean::class.java)
                                        clashNodebBeans.add(clashNodebBean)
                                    }

                                    //消息通知

                                    listener.suc(clashNodebBeans)
                                }
                            }
                        } else {
                            listener.faild(it)
                        }


                    } else listener.faild(it)
                } else listener.faild(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("e==>" + e.localizedMessage)
            // Exceptions from the request, header parsing, YAML or Gson end up here. An exception
            // thrown inside listener.suc or listener.faild also lands here, so err can follow one
            // of them.
            listener.err(e.toString(), e)
        }
    }

    /**
     * Reports startup with the two credentials, and its log line reuses appCheck's label.
     */
    fun appStartupStatus() {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!
        Log.d("appCheck==>$maps")
        doAsync(HttpReqType.AppStartupStatus) { apis.appStartupStatus(maps) }
    }

    /**
     * The credentials go in the map and the id goes in a JSON body, so addId 7 sends {"id":7}.
     */
    fun appStopStatus(addId: Int) {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!

        val idMap = hashMapOf<String, Int>()
        idMap.put("id", addId)
        val json = Gson().toJson(idMap)
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        doAsync(HttpReqType.AppStopStatus) { apis.appStopStatus(maps, requestBody) }
    }

    /**
     * Built the same way as appStopStatus, differing only in the API method and the AppUpStatus
     * tag.
     */
    fun appUpStatus(addId: Int) {
        val apis = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")
        val maps = mutableMapOf<String, String>()
        maps["phToken"] = phToken!!
        maps["phoneNumber"] = phoneNumber!!

        val idMap = hashMapOf<String, Int>()
        idMap.put("id", addId)
        val json = Gson().toJson(idMap)
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        doAsync(HttpReqType.AppUpStatus) { apis.appUpStatus(maps, requestBody) }
    }

}
