/*
 * One selectable language: its names, its Google code and an optional Baidu code.
 */
package com.talvolia.chatplus.translator

data class Language(
    val name: String,
    val nameUnicode: String?,
    val googleCode: String,
    val baiduCode: String? = null
)
