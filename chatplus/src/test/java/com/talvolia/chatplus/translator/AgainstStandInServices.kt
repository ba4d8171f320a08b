package com.talvolia.chatplus.translator

import com.sun.net.httpserver.HttpsServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import standin.TranslationServices

/** Tests that run against the stand-in services start them on 443 before their first test and stop them after the last. */
abstract class AgainstStandInServices {
    companion object {
        private lateinit var server: HttpsServer

        @JvmStatic
        @BeforeAll
        fun startServices() {
            server = TranslationServices.start(443)
        }

        @JvmStatic
        @AfterAll
        fun stopServices() = server.stop(0)
    }
}
