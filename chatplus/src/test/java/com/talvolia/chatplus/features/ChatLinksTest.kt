/*
 * Checks ChatLinks.linkify on hand-built components. The tests cover which text becomes links,
 * that the visible text stays the same, how styles, click events and other contents survive the
 * rebuild, and how the config switches turn linking off. Each test starts from the default config,
 * so links and bare domains are on and override is off.
 */
package com.talvolia.chatplus.features

import com.talvolia.chatplus.TestGame
import com.talvolia.chatplus.config.Config
import com.talvolia.chatplus.links
import com.talvolia.chatplus.util.ComponentUtil
import java.net.URI
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentContents
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ChatLinksTest {
    @BeforeEach
    fun setUp() = TestGame.resetConfig()

    private fun linkify(text: String) = ChatLinks.linkify(Component.literal(text))

    @Test
    fun `http links and bare domains become links, but not hosts in paths or mail addresses`() {
        val out = linkify("at HTTPS://a.example.com/p?q=1 and docs.example.org/guide, not me@mail.example.net or x/y.example.io")

        assertEquals(listOf("HTTPS://a.example.com/p?q=1", "https://docs.example.org/guide"), links(out))
        // Only the parts that carry a link are checked for underlining.
        assertTrue(out.siblings.filter { links(it).isNotEmpty() }.all { it.style.isUnderlined })
    }

    @Test
    fun `trailing punctuation stays outside the link and the text is unchanged`() {
        // The trailing "!)", the closing quote and the period must stay plain text, so out.string
        // still equals text.
        val text = "(see https://example.com/a?b=c!), \"example.org\"."
        val out = linkify(text)

        assertEquals(text, out.string)
        assertEquals(listOf("https://example.com/a?b=c", "https://example.org"), links(out))
    }

    @Test
    fun `a link that is no valid URI stays plain text`() {
        // The %zz escape and the second # make those two URIs invalid, so only example.org is
        // linked.
        val text = "see https://example.com/a%zz, https://example.com/#a#b or example.org"
        val out = linkify(text)

        assertEquals(text, out.string)
        assertEquals(listOf("https://example.org"), links(out))
    }

    @Test
    fun `a rebuilt message keeps its other contents and the style its parts inherit`() {
        // An anonymous contents type must come through the rebuild as the very same object.
        val other = object : ComponentContents {}
        val ignored = MutableComponent.create(ComponentUtil.LiteralContentsIgnored("as is"))
        val out = ChatLinks.linkify(Component.literal("see example.org, ").withStyle(Style.EMPTY.withUnderlined(true))
            .append(Component.literal("then ").append(MutableComponent.create(other)).append(ignored)))

        assertEquals(listOf("https://example.org"), links(out))
        assertTrue(out.siblings.any { it.contents === other })
        // The underline set on the outer literal must be copied onto every rebuilt part.
        assertTrue(out.siblings.all { it.style.isUnderlined })
    }

    @Test
    fun `an existing click event is kept unless overriding is on, and an open url always`() {
        val command = Style.EMPTY.withClickEvent(ClickEvent.RunCommand("/spawn"))
        val openUrl = Style.EMPTY.withClickEvent(ClickEvent.OpenUrl(URI("https://kept.example")))
        fun message() = Component.empty()
            .append(Component.literal("go example.com").withStyle(command))
            .append(Component.literal(" or example.org").withStyle(openUrl))

        // With override off, the RunCommand part gets no link, and the OpenUrl part keeps
        // kept.example.
        assertEquals(listOf("https://kept.example"), links(ChatLinks.linkify(message())))

        // With override on, example.com replaces the command, but kept.example still wins over
        // example.org.
        Config.values.chatLinksOverrideOtherClickEvents = true
        assertEquals(listOf("https://example.com", "https://kept.example"), links(ChatLinks.linkify(message())))
    }

    @Test
    fun `ignored literals are copied whole with their siblings`() {
        // Neither the ignored literal's own text nor its appended sibling may link, though both
        // stay in the output text.
        val ignored = MutableComponent.create(ComponentUtil.LiteralContentsIgnored("example.com "))
            .append(Component.literal("example.org"))
        val out = ChatLinks.linkify(Component.literal("see example.net ").append(ignored))

        assertEquals("see example.net example.com example.org", out.string)
        assertEquals(listOf("https://example.net"), links(out))
    }

    @Test
    fun `switched off, messages pass unchanged, and bare domains alone can be off`() {
        // With only bare domains off, the http link is still found, but example.org is not.
        Config.values.chatLinksBareDomains = false
        assertEquals(listOf("https://example.com"), links(linkify("https://example.com and example.org")))
        val bare = Component.literal("only example.org")
        // A message with nothing to link comes back as the same object, which assertSame checks by
        // identity.
        assertSame(bare, ChatLinks.linkify(bare))

        // Either switch off returns the input untouched, even when it holds an http link.
        Config.values.chatLinksEnabled = false
        val http = Component.literal("https://example.com")
        assertSame(http, ChatLinks.linkify(http))

        Config.values.chatLinksEnabled = true
        Config.values.enabled = false
        assertSame(http, ChatLinks.linkify(http))
    }
}
