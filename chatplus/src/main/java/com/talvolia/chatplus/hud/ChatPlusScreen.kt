/*
 * Declares one public compile-time integer constant.
 */
package com.talvolia.chatplus.hud

/**
 * Being const, callers compile its value in directly.
 */
const val EDIT_BOX_HEIGHT = 14
