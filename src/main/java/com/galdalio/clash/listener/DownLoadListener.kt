package com.galdalio.clash.listener

/**
 * Progress of a file download.
 */
interface DownLoadListener {
    fun onStart()
    fun onProgress(progress: Int)
    fun onFinish(path: String)
    fun onFail(errorInfo: String)
}
