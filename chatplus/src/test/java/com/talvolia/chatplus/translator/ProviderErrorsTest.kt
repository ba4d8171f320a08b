/*
 * Tests each translation provider's failure handling against the scripted HTTPS server. It checks
 * which FailureKind each reply maps to, when a cooldown starts, which checks fail before any
 * request, Lingva's fallback from REST to GraphQL, and the language codes each service sends and
 * parses. The shared credentials and language lookup are imported from another test's companion.
 * Cooldowns are cleared before each test and after the class, because the rate limits live in the
 * provider objects that TranslationProviders hands out.
 */
package com.talvolia.chatplus.translator

import com.talvolia.chatplus.translator.FailureKind.BAD_REQUEST
import com.talvolia.chatplus.translator.FailureKind.INVALID_KEY
import com.talvolia.chatplus.translator.FailureKind.MISSING_CREDENTIALS
import com.talvolia.chatplus.translator.FailureKind.PARSE_ERROR
import com.talvolia.chatplus.translator.FailureKind.QUOTA
import com.talvolia.chatplus.translator.FailureKind.RATE_LIMITED
import com.talvolia.chatplus.translator.FailureKind.UNSUPPORTED_LANGUAGE
import com.talvolia.chatplus.translator.StandInServicesTest.Companion.credentials
import com.talvolia.chatplus.translator.StandInServicesTest.Companion.language
import com.talvolia.chatplus.translator.TranslationBackend.AZURE
import com.talvolia.chatplus.translator.TranslationBackend.BAIDU
import com.talvolia.chatplus.translator.TranslationBackend.DEEPL
import com.talvolia.chatplus.translator.TranslationBackend.GOOGLE_CLOUD
import com.talvolia.chatplus.translator.TranslationBackend.GOOGLE_UNOFFICIAL
import com.talvolia.chatplus.translator.TranslationBackend.LIBRETRANSLATE
import com.talvolia.chatplus.translator.TranslationBackend.LINGVA
import com.talvolia.chatplus.translator.TranslationBackend.MYMEMORY
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The providers' error paths, against scripted replies. */
class ProviderErrorsTest {
    companion object {
        private lateinit var server: ScriptedServer

        @JvmStatic
        @BeforeAll
        fun start() {
            // One server serves the whole class; each call to script resets its replies and its
            // request log.
            server = ScriptedServer()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            server.stop()
            // Clearing the cooldowns after the class keeps a blocked provider from affecting later
            // test classes that use the same providers.
            resetRateLimits()
        }

        fun resetRateLimits() = TranslationBackend.entries.forEach {
            // Reflection writes 0 into the private blockedUntil of every backend's rate limit,
            // which these tests treat as no cooldown.
            TranslationRateLimit::class.java.getDeclaredField("blockedUntil")
                .apply { isAccessible = true }.setLong(TranslationProviders[it].rateLimit, 0L)
        }
    }

    @BeforeEach
    fun setUp() = resetRateLimits()

    /**
     * Translates "hello" with a null source, so the provider detects the source language. The
     * target defaults to de, with the shared credentials.
     */
    private fun translate(backend: TranslationBackend, to: String = "de", with: TranslatorCredentials = credentials) =
        TranslationProviders[backend].translate("hello", null, language(to), with)

    /**
     * The cast throws if the provider returned Success, which fails the test.
     */
    private fun failure(backend: TranslationBackend, to: String = "de", with: TranslatorCredentials = credentials) =
        translate(backend, to, with) as ProviderResult.Failure

    @Test
    fun `a 429 starts the cooldown, and later calls fail before any request or credential check`() {
        // Only one 429 is scripted. The second call, even with empty credentials, must fail as
        // RATE_LIMITED without reaching the server, so just one request is recorded.
        server.script(429 to "{}")

        assertEquals(RATE_LIMITED, failure(GOOGLE_CLOUD).kind)
        assertEquals(RATE_LIMITED, failure(GOOGLE_CLOUD, with = TranslatorCredentials()).kind)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `each service's key, quota and error replies give their failure kind, quotas with a cooldown`() {
        // coolsDown is whether the backend's rate limit reports blocked after the reply.
        data class Case(val backend: TranslationBackend, val status: Int, val body: String, val kind: FailureKind, val coolsDown: Boolean = false)
        val cases = listOf(
            Case(GOOGLE_CLOUD, 400, """{"error":{"message":"API key not valid. Please pass a valid API key."}}""", INVALID_KEY),
            Case(GOOGLE_CLOUD, 400, """{"error":{"message":"Invalid Value"}}""", BAD_REQUEST),
            Case(GOOGLE_CLOUD, 403, "{}", QUOTA, coolsDown = true),
            Case(DEEPL, 403, "{}", INVALID_KEY),
            Case(DEEPL, 456, "{}", QUOTA, coolsDown = true),
            Case(DEEPL, 200, "<html>maintenance</html>", PARSE_ERROR),
            Case(AZURE, 401, "{}", INVALID_KEY),
            Case(AZURE, 403, "{}", QUOTA, coolsDown = true),
            Case(LIBRETRANSLATE, 403, """{"error":"Invalid API key"}""", INVALID_KEY),
            Case(LIBRETRANSLATE, 400, """{"error":"bad target"}""", BAD_REQUEST),
            Case(GOOGLE_UNOFFICIAL, 503, "unavailable", BAD_REQUEST, coolsDown = true),
            Case(GOOGLE_UNOFFICIAL, 200, "[]", PARSE_ERROR),
            Case(MYMEMORY, 200, """{"responseData":{"translatedText":"MYMEMORY WARNING"},"quotaFinished":true}""", QUOTA, coolsDown = true),
            Case(MYMEMORY, 200, """{"responseData":{"translatedText":"INVALID EMAIL"},"responseStatus":"403"}""", BAD_REQUEST),
            Case(BAIDU, 200, """{"error_code":"54004","error_msg":"No balance"}""", QUOTA, coolsDown = true),
            Case(BAIDU, 500, """{"error_code":52003,"error_msg":"UNAUTHORIZED USER"}""", INVALID_KEY),
            Case(BAIDU, 500, "{}", BAD_REQUEST),
        )
        for (case in cases) {
            // Resetting first keeps an earlier quota case from blocking this one. For example,
            // DEEPL 456 must give QUOTA and leave DEEPL blocked, while DEEPL 403 gives INVALID_KEY
            // with no cooldown.
            resetRateLimits()
            server.script(case.status to case.body)
            assertEquals(case.kind, failure(case.backend).kind, "$case")
            assertEquals(case.coolsDown, TranslationProviders[case.backend].rateLimit.blocked, "$case")
        }
    }

    @Test
    fun `missing credentials and a language the service lacks fail before any request`() {
        // Scripting nothing clears the request log, so the last assertion proves none of these
        // calls reached the server.
        server.script()
        // GOOGLE_UNOFFICIAL and MYMEMORY are left out. The other six must report
        // MISSING_CREDENTIALS when every credential is blank.
        for (backend in listOf(GOOGLE_CLOUD, DEEPL, AZURE, LIBRETRANSLATE, LINGVA, BAIDU)) {
            assertEquals(MISSING_CREDENTIALS, failure(backend, with = TranslatorCredentials()).kind, "$backend")
        }
        // LibreTranslate counts as configured with only a base URL and no API key.
        assertTrue(TranslationProviders[LIBRETRANSLATE].hasRequiredCredentials(TranslatorCredentials(libreTranslateBaseUrl = "https://localhost")))
        // Baidu lacks Afrikaans, so the failure's detail is the language name, and no request is
        // sent.
        assertEquals(ProviderResult.Failure(UNSUPPORTED_LANGUAGE, "Afrikaans"), failure(BAIDU, to = "af"))
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test
    fun `Lingva falls back to GraphQL when REST gives no translation, and reports both when neither does`() {
        // The REST reply is HTML, so the provider next posts the GraphQL query. The target he goes
        // out as iw in the REST path, and the detected iw is read back as he.
        server.script(200 to "<html>not an api</html>", 200 to """{"data":{"translation":{"target":{"text":"shalom"},"source":{"detected":{"code":"iw"}}}}}""")
        assertEquals(ProviderResult.Success("shalom", language("he")), translate(LINGVA, to = "he"))
        assertTrue(server.requests[0].startsWith("GET lingva.ml/api/v1/auto/iw/hello"), server.requests[0])
        assertTrue(server.requests[1].startsWith("POST lingva.ml/api/graphql"), server.requests[1])

        server.script(200 to "{}", 200 to """{"data":{"translation":{"target":{"text":"hallo"},"source":{"detected":null}}}}""")
        // With an explicit English source and a null detected field, Success carries no language.
        assertEquals(ProviderResult.Success("hallo", null), TranslationProviders[LINGVA].translate("hello", language("en"), language("de"), credentials))

        // When both requests fail, the detail must end with the GraphQL error message.
        server.script(200 to "{}", 200 to """{"errors":[{"message":"scraper blocked"}]}""")
        val both = failure(LINGVA)
        assertEquals(BAD_REQUEST, both.kind)
        assertTrue(both.detail!!.endsWith("GraphQL: scraper blocked"), both.detail)

        // A 429 on the REST request stops there, so no GraphQL request follows.
        server.script(429 to "{}")
        assertEquals(RATE_LIMITED, failure(LINGVA).kind)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `each service's own language codes are sent and read back`() {
        data class Case(val backend: TranslationBackend, val to: String, val sent: String, val reply: String, val detected: String)
        val cases = listOf(
            Case(DEEPL, "zh-CN", "target_lang=ZH-HANS", """{"translations":[{"detected_source_language":"ZH","text":"x"}]}""", "zh-CN"),
            Case(AZURE, "zh-TW", "to=zh-Hant", """[{"detectedLanguage":{"language":"zh-Hans"},"translations":[{"text":"x"}]}]""", "zh-CN"),
            Case(BAIDU, "ja", "to=jp", """{"from":"jp","trans_result":[{"dst":"x"}]}""", "ja"),
            Case(LIBRETRANSLATE, "no", "\"target\":\"nb\"", """{"translatedText":"x","detectedLanguage":"en-US"}""", "en"),
        )
        // Each case checks both the outgoing code and the code read back. For example, zh-CN goes
        // to DeepL as ZH-HANS and DeepL's ZH comes back as zh-CN, while LibreTranslate's en-US is
        // read as en.
        for (case in cases) {
            server.script(200 to case.reply)
            assertEquals(ProviderResult.Success("x", language(case.detected)), translate(case.backend, case.to), "$case")
            /**
             * single() also fails the case if the provider sent more than one request.
             */
            assertTrue(server.requests.single().contains(case.sent), server.requests.single())
        }
    }
}
