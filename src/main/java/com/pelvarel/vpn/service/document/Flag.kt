/*
 * Markers for a document entry's traits: writable, deletable or virtual.
 */
package com.pelvarel.vpn.service.document

enum class Flag {
    Writable, Deletable, Virtual
}
