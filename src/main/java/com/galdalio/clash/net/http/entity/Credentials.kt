/*
 * Immutable holder for a security token and an access key id/secret pair.
 */
package com.galdalio.clash.net.http.entity

data class Credentials(
    val securityToken: String,
    val accessKeySecret: String,
    val accessKeyId: String
)
