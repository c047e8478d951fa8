package com.galdalio.clash.net.http

import java.io.File

/** State of a file download (app update). */
sealed class HttpStatusDownLoad {
    object Start : HttpStatusDownLoad()
    data class Progress(val percent: Int) : HttpStatusDownLoad()
    data class Success(val file: File) : HttpStatusDownLoad()
    data class Failure(val msg: String) : HttpStatusDownLoad()
}
