package com.galdalio.clash.act

/** Paging state of a list screen; the one MemberRechargeActivity declares. */
typealias PageInfo = MemberRechargeActivity.PageInfo
