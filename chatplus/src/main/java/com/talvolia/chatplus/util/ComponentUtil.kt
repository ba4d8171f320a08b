package com.talvolia.chatplus.util

import net.minecraft.network.chat.contents.PlainTextContents

object ComponentUtil {
    /** Literal text that ChatLinks copies whole, siblings included, and never turns into links. */
    class LiteralContentsIgnored(private val text: String) : PlainTextContents {
        override fun text(): String = text
    }
}
