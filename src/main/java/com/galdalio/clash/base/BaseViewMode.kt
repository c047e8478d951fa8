/*
 * A ViewModel base that runs suspend request blocks in viewModelScope and reports their progress
 * through statusData as HttpStatus values, each tagged with the caller's reqType so one observer
 * can tell requests apart. Most launchers post Loading, run the block, then post Success with its
 * result, or post Failure from a catch block or from a CoroutineExceptionHandler. doAsyncEncodeStr
 * also decrypts the string result with AESUtil and parses it with Gson into the given class.
 * doAsyncEncodeStrBg does the same work but returns the parsed object, or null, to its caller
 * instead of posting a status.
 */
package com.galdalio.clash.base

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvarel.vpn.common.log.Log
import com.google.gson.Gson
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.HttpStatusDownLoad
import com.galdalio.clash.net.http.entity.BaseRsp
import com.galdalio.clash.util.AESUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BaseViewMode : ViewModel() {
    /**
     * All request types share this one LiveData. Direct assignments to value work because
     * viewModelScope dispatches on the main thread.
     */
    val statusData = MutableLiveData<HttpStatus>()
    val downStatusData = MutableLiveData<HttpStatusDownLoad>()

    //异步请求
    fun doAsync(
        reqType: HttpReqType,
        doInAsync: suspend () -> Any
    ) {
        // The handler only sees throwables that the try below lets through, such as Errors. A
        // blank message falls back to a fixed text; otherwise toString() also includes the
        // exception class name.
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsync:$exception", exception)
            if (exception.message.isNullOrBlank()) {
                statusData.value = HttpStatus.Failure(reqType, "网络异常")
            } else {
                statusData.value = HttpStatus.Failure(reqType, exception.toString())
            }
        }
        viewModelScope.launch(handler) {
            try {
                // The block runs in this coroutine, so its exception lands in this try without
                // failing the launch, and only the catch posts the Failure.
                statusData.value = HttpStatus.Loading(reqType)
                val basicResponse = doInAsync()

                Log.i("请求结果：$basicResponse")
                // The block's result is passed into Success as it is, typed Any, so observers must
                // cast it for the given reqType.
                statusData.value = HttpStatus.Success(reqType, basicResponse)
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                statusData.value = HttpStatus.Failure(reqType, e.toString())
            }
        }
    }

    //异步请求
    fun doAsync2(
        reqType: HttpReqType,
        doInAsync: suspend () -> Any
    ) {
        // This follows doAsync step by step, including the same Loading, Success and Failure
        // sequence for reqType.
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsync:$exception", exception)
            if (exception.message.isNullOrBlank()) {
                statusData.value = HttpStatus.Failure(reqType, "网络异常")
            } else {
                statusData.value = HttpStatus.Failure(reqType, exception.toString())
            }
        }
        viewModelScope.launch(handler) {
            try {
                statusData.value = HttpStatus.Loading(reqType)
                val basicResponse = doInAsync()

                Log.i("请求结果：$basicResponse")
                statusData.value = HttpStatus.Success(reqType, basicResponse)
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                statusData.value = HttpStatus.Failure(reqType, e.toString())
            }
        }
    }

    //延迟异步请求
    fun doAsyncDelay(
        reqType: HttpReqType,
        delayTimeMillis: Long,
        doInAsync: suspend () -> BaseRsp
    ) {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsyncDelay:$exception", exception)
            if (exception.message.isNullOrBlank()) {
                statusData.value = HttpStatus.Failure(reqType, "网络异常")
            } else {
                // The !! cannot throw here, because the isNullOrBlank check above has already
                // ruled out null.
                statusData.value = HttpStatus.Failure(reqType, exception.message!!)
            }
        }
        viewModelScope.launch(handler) {
            try {
                statusData.value = HttpStatus.Loading(reqType)
                // Loading is posted before the wait, so observers stay in Loading for at least
                // delayTimeMillis. For example, 2000 gives at least 2 s before the block starts. A
                // zero or negative delay returns at once.
                delay(delayTimeMillis)
                val basicResponse = async {
                    doInAsync()
                }.await()

                Log.i("请求结果：$basicResponse")
                statusData.value = HttpStatus.Success(reqType, basicResponse)
            } catch (e: Exception) {
                // The catch only logs. Any Failure that observers see comes from the handler,
                // because a failed async child also fails this launch even after await's exception
                // is caught.
                Log.e("网络请求异常", e)
            }
        }
    }

    //异步请求(返回string)
    fun doAsyncStrResult(
        reqType: HttpReqType,
        doInAsync: suspend () -> String
    ) {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsyncStrResult:$exception", exception)
        }
        // This variant posts no status. The string result is only logged, and a failed async child
        // ends up logged by the handler.
        viewModelScope.launch(handler) {
            try {
                val basicResponse = async {
                    doInAsync()
                }.await()

                Log.i("请求结果：$basicResponse")
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }

    //异步请求(返回string)
    fun doAsyncEncodeStr(
        reqType: HttpReqType,
        classOfT: Class<out BaseRsp>,
        doInAsync: suspend () -> String
    ) {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsyncEncodeStr:$exception", exception)
            if (exception.message.isNullOrBlank()) {
                statusData.value = HttpStatus.Failure(reqType, "网络异常")
            } else {
                statusData.value = HttpStatus.Failure(reqType, exception.message!!)
            }
        }
        viewModelScope.launch(handler) {
            var basicResponse: String
            try {
                statusData.value = HttpStatus.Loading(reqType)
                basicResponse = async {
                    return@async doInAsync()
                }.await()
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                // The exception is rethrown so that the handler posts Failure with the exception's
                // message; otherwise observers would stay in Loading.
                throw e
            }

            try {
                Log.i("doAsyncEncodeStr 加密请求结果：$basicResponse")
                // An empty response posts a Failure, so observers leave the Loading state.
                if (TextUtils.isEmpty(basicResponse)) {
                    statusData.value = HttpStatus.Failure(reqType, "网络异常")
                } else {
                    // If decryption or parsing fails, the catch below rethrows, so the handler
                    // posts the Failure.
                    var response = AESUtil.decrypt(basicResponse)

                    Log.d("doAsyncEncodeStr 请求结果：$response")
                    // 空字符串 data 替换为 null，便于 Gson 解析
                    if (response.contains(",\"data\":\"\"")) {
                        // For example, {"code":0,"data":""} becomes {"code":0,"data":null}. Only
                        // the exact unspaced form preceded by a comma is matched, so "data": "" is
                        // left unchanged.
                        response = response.replace(",\"data\":\"\"", ",\"data\":null")
                    }
                    Log.d("doAsyncEncodeStr Replace请求结果：$response")

                    // A new Gson is created on each call. The cast holds because classOfT is
                    // bounded by BaseRsp.
                    statusData.value = HttpStatus.Success(
                        reqType, Gson().fromJson(
                            response,classOfT
                        ) as BaseRsp
                    )
                }
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                throw e
            }
        }
    }

    // 后台解密请求，失败时返回 null
    suspend fun doAsyncEncodeStrBg(
        classOfT: Class<out BaseRsp>,
        doInAsync: suspend () -> String
    ): BaseRsp? {
        val handler = CoroutineExceptionHandler { _, exception ->
            Log.e("BaseViewMode_doAsyncEncodeStrBg:$exception", exception)
        }
        // The work runs in viewModelScope rather than the caller's scope, so it is tied to the
        // ViewModel's lifetime while the caller suspends at await.
        return viewModelScope.async(handler) {
            val basicResponse: String
            try {
                basicResponse = doInAsync()
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                // Fetch failures return null instead of throwing, so callers handle fetch, decrypt
                // and parse failures through one null check.
                return@async null
            }

            try {
                Log.i("加密请求结果：$basicResponse")
                // Unlike doAsyncEncodeStr, there is no empty check and no "data":"" replacement
                // here, so the decrypted text goes to Gson unchanged.
                val response = AESUtil.decrypt(basicResponse)
                Log.d("请求结果：$response")
                return@async Gson().fromJson(
                    response, classOfT
                ) as BaseRsp
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
                return@async null
            }
        }.await()
    }

    //异步请求
    fun doAsyncNoNeedReturn(
        reqType: HttpReqType,
        doInAsync: suspend () -> Unit
    ) {
        // This is fire-and-forget: no status is posted, and an Exception from the block is only
        // logged.
        viewModelScope.launch {
            try {
                doInAsync()
            } catch (e: Exception) {
                Log.e("网络请求异常", e)
            }
        }
    }
}
