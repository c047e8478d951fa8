/*
 * Locates a document by uuid, scope and relative segments, each optional, and renders it as a
 * slash path.
 */
package com.pelvarel.vpn.service.document

import java.util.UUID

data class Path(
    val uuid: UUID?, val scope: Scope?, val relative: List<String>?
) {
    enum class Scope {
        Configuration, Providers,
    }

    /**
     * Stops at the first null part, so uuid u with Providers and [a, b] gives /u/providers/a/b.
     */
    override fun toString(): String {
        if (uuid == null) return "/"
        val scope = this.scope ?: return "/${uuid}"
        val scopeDesc = when (scope) {
            Scope.Configuration -> "config.yaml"
            Scope.Providers -> "providers"
        }
        if (relative == null) return "/${uuid}/${scopeDesc}"
        return "/${uuid}/${scopeDesc}/${relative.joinToString("/")}"
    }
}
