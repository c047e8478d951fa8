package com.galdalio.clash.net.http

/** State of one request, posted by BaseViewMode. */
sealed class HttpStatus {
    abstract val reqType: HttpReqType

    data class Loading(override val reqType: HttpReqType) : HttpStatus()
    data class Success(override val reqType: HttpReqType, val rsp: Any) : HttpStatus()
    data class Failure(override val reqType: HttpReqType, val msg: String) : HttpStatus()
}
