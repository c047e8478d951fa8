/*
 * Fetches a subscription URL synchronously, reads traffic figures from the subscription-userinfo
 * response header, and turns the YAML body's proxies list into ClashNodebBean objects for an
 * AsyncCallBackListener. Results go to suc with the nodes. They go to faild with the response when
 * the call is unsuccessful or lacks that header, and to err for any exception. When the body or
 * the proxies entry is absent, no listener method is called.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.listener.AsyncCallBackListener
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.math.BigDecimal

class ProxyModeAtyVM : PublicViewMode() {
    /***
     * 拉取订阅：解析 subscription-userinfo 流量信息，并把 YAML 中的 proxies 转成节点回调
     */
    fun getNodeOther(url: String, listener: AsyncCallBackListener) {
        try {
            Log.d("get_Node_Other start")
            var upload: Long = 0L
            var download: Long = 0L
            var total: Long = 0L
            var expire: Long = 0L

            // execute() below blocks the calling thread until the server answers, so callers need
            // to run this off the UI thread.
            val client = OkHttpClient()
            val request: Request =
                Request.Builder().url(url).header("User-Agent", "ClashforWindows/0.19.23").build()
            // use closes the response once the body has been read, on both the normal and the
            // exception path.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful && response.headers["subscription-userinfo"] != null) {
                    val subinfo = response.headers["subscription-userinfo"]
                    if (response.isSuccessful && subinfo != null) {
                        // The header splits into key=value segments, e.g. "upload=10; download=20;
                        // total=100; expire=5"; contains() still matches keys that carry the space
                        // left after each ";".
                        val infos = subinfo.split(";")
                        for (i in infos) {
                            // A segment without "=" leaves dat with one element, so dat[1] throws
                            // and the whole fetch ends in the catch, which reports err.
                            val dat = i.split("=")
                            if (dat[0].contains("upload") && dat[1].isNotEmpty()) {
                                // longValueExact throws on a fractional or out-of-range value such
                                // as 1.5, which lands in the outer catch and reports err instead of
                                // the nodes.
                                upload = BigDecimal(dat[1]).longValueExact()
                            } else if (dat[0].contains("download") && dat[1].isNotEmpty()) {
                                download = BigDecimal(dat[1]).longValueExact()
                            } else if (dat[0].contains("total") && dat[1].isNotEmpty()) {
                                total = BigDecimal(dat[1]).longValueExact()
                            } else if (dat[0].contains("expire") && dat[1].isNotEmpty()) {
                                // expire is taken as seconds and scaled to milliseconds, e.g.
                                // "12.5" becomes 12500, with any sub-millisecond fraction
                                // truncated.
                                expire = (dat[1].toDouble() * 1000).toLong()
                            }
                        }
                        Log.d("upload==>$upload, download==>$download, total==>$total, expire==>$expire")
                        val body = response.body
                        if (body != null) {
                            val yamlText = body.string()
                            // An empty YAML document loads as null, so !! throws and the fetch
                            // ends in err; SafeConstructor limits loading to plain maps, lists and
                            // scalars.
                            val config = Yaml(SafeConstructor(LoaderOptions())).load<Map<String, Any>>(yamlText)!!
                            val proxies = config["proxies"]
                            if (proxies != null) {
                                // A proxies value that is not a YAML sequence fails this cast and
                                // is reported through err.
                                val proxyList = proxies as ArrayList<Map<String, Any>>
                                val gson = Gson()
                                val clashNode: MutableList<ClashNodebBean> = ArrayList()
                                for (proxy in proxyList) {
                                    // Each proxy map is written to JSON and read back so Gson
                                    // fills ClashNodebBean's fields from the matching keys.
                                    val proxyJson = gson.toJson(proxy)
                                    val node = gson.fromJson(proxyJson, ClashNodebBean::class.java)!!
                                    clashNode.add(node)
                                }
                                // suc runs inside the try, so an exception thrown by the listener
                                // itself is also reported through err.
                                listener.suc(clashNode)
                            }
                        }
                    } else {
                        listener.faild(response)
                    }
                } else listener.faild(response)
            }
        } catch (e: Exception) {
            println(e)
            Log.d("e==>${e.localizedMessage}")
            // Network errors, malformed header values, and YAML or cast failures all arrive here
            // as a single err call carrying the message and the exception.
            listener.err(e.toString(), e)
        }
    }
}
