package com.galdalio.clash.net.http.entity

/** Marker for response bodies that BaseViewMode may parse and post. */
interface BaseRsp
