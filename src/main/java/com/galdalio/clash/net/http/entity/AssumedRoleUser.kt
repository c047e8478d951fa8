/*
 * Holds two non-null role identifiers, both required at construction.
 */
package com.galdalio.clash.net.http.entity

data class AssumedRoleUser(
    val arn: String,
    val assumedRoleId: String
)
