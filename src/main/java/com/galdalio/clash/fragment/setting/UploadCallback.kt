package com.galdalio.clash.fragment.setting

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.galdalio.clash.R
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast

class UploadCallback(
    private val filePath: List<String>,
    private val fragment: SettingFragment
) : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
    /**
     * Callbacks may arrive off the main thread, so UI work is posted with runOnUiThread.
     */
    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
        // Only the first path is deleted, and only on status 200; an empty filePath list throws
        // here.
        if (result.statusCode == 200) {
            DataUtils.deleteFile(filePath[0])
        }

        // The loading indicator is hidden and the toast shown even when the status is not 200,
        // unless the fragment has left its activity by then.
        fragment.activity?.runOnUiThread {
            fragment.hideLoading()
            RxToast.info(fragment.resources.getString(R.string.LogUploadedSuccessfully))
        }
        Log.d("PutObjectRequest", request.toString())
        Log.d("PutObjectResult", result.toString())
        Log.d("PutObject", "UploadSuccess")
        Log.d("ETag", result.eTag)
        Log.d("RequestId", result.requestId)
    }

    override fun onFailure(
        request: PutObjectRequest?,
        clientException: ClientException?,
        serviceException: ServiceException?
    ) {
        // Nothing is shown if the fragment is no longer attached when the failure arrives.
        fragment.activity?.runOnUiThread {
            fragment.hideLoading()
            RxToast.error(fragment.resources.getString(R.string.LogUploadedFiler))
        }
        // 请求异常。
        clientException?.printStackTrace()
        // 服务异常。
        serviceException?.let {
            Log.e("ErrorCode", it.errorCode)
            // Request, host and raw message are logged alongside the error code to trace the failed
            // upload.
            Log.e("RequestId", it.requestId)
            Log.e("HostId", it.hostId)
            Log.e("RawMessage", it.rawMessage)
        }
    }
}
