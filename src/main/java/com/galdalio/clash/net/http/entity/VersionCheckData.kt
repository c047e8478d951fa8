package com.galdalio.clash.net.http.entity

/** data of AppVersionCheckRsp; no field is read yet. */
class VersionCheckData
