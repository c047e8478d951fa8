/*
 * Carries a payment client secret, which may be null.
 */
package com.galdalio.clash.entity

data class PayParamData(
    val clientSecret: String?,
)
