/*
 * One selectable language entry; isChoose is mutable, so selection changes in place.
 */
package com.galdalio.clash.entity

data class LanguageInfoEntity(
    val id: Int,
    val language: String,
    val languageStr: String,
    var isChoose: Boolean
)
