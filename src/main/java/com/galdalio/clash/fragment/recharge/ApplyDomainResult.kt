package com.galdalio.clash.fragment.recharge

/** Result of the host-list lookup: offers the host chooser when hosts were found. */
fun applyDomainResult(target: RechargeFragment, success: Boolean) {
    showDomainDialog(target, success)
}
