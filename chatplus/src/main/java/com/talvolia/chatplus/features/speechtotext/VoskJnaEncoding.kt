package com.talvolia.chatplus.features.speechtotext

object VoskJnaEncoding {
    /** JNA reads strings from native code in jna.encoding; UTF-8 unless someone chose already. */
    fun ensure() {
        if (System.getProperty("jna.encoding") == null) {
            System.setProperty("jna.encoding", "UTF-8")
        }
    }
}
