package com.galdalio.clash.entity

/** One API host offered in the host chooser. */
data class DomainItemBean(val address: String)
