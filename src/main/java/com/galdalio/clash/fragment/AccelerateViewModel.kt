/*
 * Sends account-bound requests for node lists, version checks and start, stop and up status, and
 * also downloads and parses a Clash subscription. Each server method reads the stored ph_token and
 * remember_username from the default MMKV instance and sends them as the phToken and phoneNumber
 * map. It then hands a tagged call to the inherited doAsync. getNodeOther works alone: it fetches
 * a subscription URL, reads the usage header, turns the YAML proxies into ClashNodebBean objects
 * and reports through the AsyncCallBackListener as suc, faild or err.
 */
package com.galdalio.clash.fragment

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import java.math.BigDecimal
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class AccelerateViewModel : PublicViewMode() {

    fun getNodes() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        // With no default value, decodeString can return null here, so this map may hold null
        // values, unlike the other methods that pass "".
        val ph_token = MMKV.defaultMMKV().decodeString("ph_token")
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username")
        val map = mutableMapOf(
            "phToken" to ph_token,
            "phoneNumber" to remember_username
        )
    }


    fun getAirNodes() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // Passing "" as the default means a missing key gives an empty string, so the !! assertion
        // does not throw for an absent entry.
        val ph_token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val remember_username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val map = mutableMapOf(
            "phToken" to ph_token,
            "phoneNumber" to remember_username
        )
        Log.d("acc getAirportNode")
        // The GET_AIRNODES tag and the lambda go to doAsync together, and the lambda captures this
        // map, so getAirportNode receives exactly these two entries.
        doAsync(
            HttpReqType.GET_AIRNODES
        ) {
            api.getAirportNode(map)
        }
    }


    fun appCheck() {
        var api = NetService.getInstances().createHttpsEncodeStr(
            HttpApi::class.java
        )

        var ph_token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        var remember_username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        // The version number and type are sent as fixed strings next to the stored credentials.
        var map = mutableMapOf(
            "phToken" to "${ph_token}",
            "phoneNumber" to "${remember_username}",
            "versionNo" to "1036",
            "versionType" to "1"

        )
        Log.d("appCheck==>${map}")
        doAsync(
            HttpReqType.App_VERION_CHECK
        ) {
            // 真实网络请求
            api.appUpgrade(map)
        }


    }


    suspend fun getNodeOther(configLink: String,listener: AsyncCallBackListener) {
        Log.d("get_Node_Other start")
        // A new OkHttpClient is built on every call, and execute() below blocks the calling thread
        // until the response arrives.
        val client = OkHttpClient()

        try {
            // The request sends this User-Agent value, and the response must still carry a
            // subscription-userinfo header or faild is called.
            val request = Request.Builder()
                .url(configLink)
                .header("User-Agent", "ClashforWindows/0.19.23")
                .build()


            //  processing the response
            client.newCall(request).execute().use { response ->

                if (response.isSuccessful && response.headers.get("subscription-userinfo") != null) {

                    val subscriptionUserinfo = response.headers.get("subscription-userinfo")

                    if (response.isSuccessful && subscriptionUserinfo != null) {


                        var upload: Long = 0
                        var download: Long = 0
                        var total: Long = 0
                        var expire: Long = 0

                        // For example, "upload=10; download=20; total=100; expire=1.5" gives
                        // upload 10, download 20, total 100 and expire 1500. contains() tolerates
                        // the space left before each key.
                        for (s in subscriptionUserinfo.split(";")) {
                            var detailSplit = s.split("=")
                            // For an empty segment after a trailing ";", no key matches, so
                            // detailSplit[1] is never read. A matching key without "=" throws
                            // IndexOutOfBounds, which the outer catch reports as err.
                            if (detailSplit[0].contains("upload") && detailSplit[1].isNotEmpty()) {
                                // longValueExact throws on fractional or out-of-range values. The
                                // outer catch then reports err.
                                upload = BigDecimal(detailSplit[1]).longValueExact()
                            } else if (detailSplit[0].contains("download") && detailSplit[1].isNotEmpty()) {
                                download = BigDecimal(detailSplit[1]).longValueExact()
                            } else if (detailSplit[0].contains("total") && detailSplit[1].isNotEmpty()) {
                                total = BigDecimal(detailSplit[1]).longValueExact()
                            } else if (detailSplit[0].contains("expire") && detailSplit[1].isNotEmpty()) {
                                // expire is parsed as a double and scaled to milliseconds, so
                                // fractions are truncated rather than rejected, unlike the other
                                // three fields.
                                expire = (detailSplit[1].toDouble() * 1000).toLong()
                            }
                        }

                        Log.d("upload==>${upload}, download==>${download}, total==>${total}, expire==>${expire}")



                        // If the body is null, or the YAML has no proxies key, the listener gets
                        // no callback at all.
                        response.body?.let {
                            val yaml = Yaml(SafeConstructor())

                            // The YAML document must be a top-level mapping. A list or scalar
                            // fails the cast, and the catch reports it as err.
                            var data: Map<String, Any> = yaml.load<Any>(it.string()) as (Map<String, Any>)
                            var proxies =
                                data.get("proxies") as ArrayList<Map<String, Any>>?
                            proxies?.let {

                                val list: MutableList<ClashNodebBean> =
                                    ArrayList<ClashNodebBean>()

                                val gson = Gson()

                                // Each proxy mapping is turned into JSON and back, so Gson maps
                                // its keys onto ClashNodebBean fields and ignores unknown keys.
                                for (mutableEntry in proxies) {
                                    val json = gson.toJson(mutableEntry).toString()


                                    val node: ClashNodebBean =
                                        gson.fromJson(
                                            json,
                                            ClashNodebBean::class.java
                                        )
                                    list.add(node)
                                }
                                // Only the node list reaches the listener. The parsed upload,
                                // download, total and expire values are only logged.
                                listener.suc(list)
                            }
                        }


                    }else {
                        listener.faild(response)
                    }

                } else listener.faild(response)


            }
        } catch (e: Exception) {
            // Any failure is logged and reported to listener as err.
            e.printStackTrace()
            Log.d("e==>${e.localizedMessage}")
            // err receives both the exception's toString() text and the exception itself.
            listener.err(e.toString(), e)
        }
    }

    fun appStartupStatus() {
        var api = NetService.getInstances().createHttpsEncodeStr(
            HttpApi::class.java
        )

        var ph_token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        var remember_username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        // This builds the same credential map as the other status calls. The log line reuses the
        // appCheck prefix.
        var map = mutableMapOf(
            "phToken" to "${ph_token}",
            "phoneNumber" to "${remember_username}"
        )


        Log.d("appCheck==>${map}")

        doAsync(
            HttpReqType.AppStartupStatus
        ) {
            // 真实网络请求
            api.appStartupStatus(map)
        }


    }

    fun appStopStatus(addId: Int) {
        var api = NetService.getInstances().createHttpsEncodeStr(
            HttpApi::class.java
        )

        var ph_token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        var remember_username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        var map = mutableMapOf(
            "phToken" to "${ph_token}",
            "phoneNumber" to "${remember_username}"
        )

        // The body holds only the id. For example, addId 7 is serialized as {"id":7} and sent next
        // to the credential map.
        var params = HashMap<String, Any>()
        params["id"] = addId

        var json = Gson().toJson(params)

        // The charset=utf-8 JSON media type becomes the request body's Content-Type.
        var body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        doAsync(
            HttpReqType.AppStopStatus
        ) {
            // 真实网络请求
            api.appStopStatus(map, body)
        }
    }

    fun appUpStatus(addId: Int) {
        var api = NetService.getInstances().createHttpsEncodeStr(
            HttpApi::class.java
        )

        var ph_token: String = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        var remember_username: String = MMKV.defaultMMKV().decodeString("remember_username", "")!!

        var map = mutableMapOf(
            "phToken" to "${ph_token}",
            "phoneNumber" to "${remember_username}"
        )

        // This builds the same {"id":addId} body as appStopStatus. Only the request type and the
        // api method differ.
        var params = HashMap<String, Any>()
        params["id"] = addId

        var json = Gson().toJson(params)

        var body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        doAsync(
            HttpReqType.AppUpStatus
        ) {
            // 真实网络请求
            api.appUpStatus(map, body)
        }
    }
}
