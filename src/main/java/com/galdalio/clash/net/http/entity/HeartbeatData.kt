package com.galdalio.clash.net.http.entity

/** data of HeartBeatRsp; no field is read. */
class HeartbeatData
