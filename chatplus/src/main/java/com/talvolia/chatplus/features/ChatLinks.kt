package com.talvolia.chatplus.features

import com.talvolia.chatplus.config.Config
import com.talvolia.chatplus.util.ComponentUtil
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.contents.PlainTextContents

object ChatLinks {

    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')

    private val HTTP_URL_PATTERN: Pattern = Pattern.compile(
        "https?://[^\\s<>\\[\\]{}|\\\\^`\"]+",
        Pattern.CASE_INSENSITIVE
    )

    // Not preceded by '/', '@', '.', '-' or a word character, so hosts inside paths and mail addresses are skipped whole.
    private val BARE_DOMAIN_PATTERN: Pattern = Pattern.compile(
        "(?<![/@.\\w-])(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+(?:[a-zA-Z]{2,})(?::\\d+)?(?:/[^\\s<>\\[\\]{}|\\\\^`\"]*)?",
        Pattern.CASE_INSENSITIVE
    )

    @JvmStatic
    fun linkify(component: MutableComponent): MutableComponent {
        if (!Config.values.enabled || !Config.values.chatLinksEnabled) {
            return component
        }

        val plain = component.string
        // Skips the rebuild when the joined text of the whole tree holds no "://" and, with bare
        // domains on, no dot plus letter.
        if (!mightContainUrl(plain)) {
            return component
        }

        val out = Component.empty()
        // Set whenever an appended piece has an OpenUrl click event, which includes text kept with
        // an OpenUrl it already had.
        var changed = false

        walk(component, out, Style.EMPTY) {
            changed = true
        }

        // The rebuilt component is flat: every node's parts are appended directly to out, each with
        // the style it inherited.
        return if (changed) out else component
    }

    private fun walk(source: Component, out: MutableComponent, inherited: Style, onChange: () -> Unit) {
        // Ignored-literal nodes are copied whole with their own siblings, so nothing inside them
        // is scanned or walked again.
        if (source is MutableComponent && source.contents is ComponentUtil.LiteralContentsIgnored) {
            out.append(Component.empty().withStyle(inherited).append(source.copy()))
            return
        }

        // Fields this node leaves unset are filled from the inherited style.
        val style = source.style.applyTo(inherited)
        val text = literalText(source)
        if (text != null) {
            val parts = linkifyString(text, style)
            for (part in parts) {
                if (part.style.clickEvent is ClickEvent.OpenUrl) {
                    onChange()
                }
                out.append(part)
            }
        } else {
            // Non-literal contents, such as translations, are kept as they are and not scanned.
            out.append(MutableComponent.create(source.contents).withStyle(style))
        }

        // Siblings inherit this node's merged style, because in the flat output they no longer sit
        // under it.
        for (sibling in source.siblings) {
            walk(sibling, out, style, onChange)
        }
    }

    private fun mightContainUrl(text: String): Boolean {
        if (text.contains("://", ignoreCase = true)) {
            return true
        }
        if (!Config.values.chatLinksBareDomains) {
            return false
        }
        // "go to example.com" passes this test, while "1.5" fails it because it has no letter.
        return text.contains('.') && text.any { it.isLetter() }
    }

    /**
     * True means the text is left unlinked: an existing OpenUrl is always kept, and other click
     * events are kept unless the override setting is on.
     */
    private fun preservesExistingClickEvent(style: Style): Boolean {
        val clickEvent = style.clickEvent ?: return false
        if (clickEvent is ClickEvent.OpenUrl) {
            return true
        }
        return !Config.values.chatLinksOverrideOtherClickEvents
    }

    private fun literalText(component: Component): String? {
        val contents = component.contents
        if (contents !is PlainTextContents || contents is ComponentUtil.LiteralContentsIgnored) {
            return null
        }
        return contents.text()
    }

    private data class UrlMatch(val start: Int, val end: Int, val display: String, val openUrl: String)

    private fun linkifyString(text: String, style: Style): List<Component> {
        if (preservesExistingClickEvent(style)) {
            return listOf(Component.literal(text).withStyle(style))
        }

        val matches = findUrlMatches(text)
        if (matches.isEmpty()) {
            return listOf(Component.literal(text).withStyle(style))
        }

        val parts = mutableListOf<Component>()
        var lastEnd = 0

        for (match in matches) {
            // Text that is no valid URI stays plain, as part of the next piece of text.
            val uri = try { URI(match.openUrl) } catch (e: URISyntaxException) { continue }
            if (match.start > lastEnd) {
                parts += Component.literal(text.substring(lastEnd, match.start)).withStyle(style)
            }

            parts += Component.literal(match.display).withStyle(
                style.withUnderlined(true)
                    .withClickEvent(ClickEvent.OpenUrl(uri))
            )
            lastEnd = match.end
        }

        if (lastEnd < text.length) {
            parts += Component.literal(text.substring(lastEnd)).withStyle(style)
        }

        return parts
    }

    private fun findUrlMatches(text: String): List<UrlMatch> {
        val matches = mutableListOf<UrlMatch>()

        val httpMatcher = HTTP_URL_PATTERN.matcher(text)
        while (httpMatcher.find()) {
            val url = trimTrailingPunctuation(httpMatcher.group())
            if (url.isEmpty()) continue
            // The end comes from the trimmed length, so the cut punctuation stays in the following
            // plain text.
            val end = httpMatcher.start() + url.length
            matches += UrlMatch(httpMatcher.start(), end, url, url)
        }

        if (Config.values.chatLinksBareDomains) {
            val bareMatcher = BARE_DOMAIN_PATTERN.matcher(text)
            while (bareMatcher.find()) {
                val domain = trimTrailingPunctuation(bareMatcher.group())
                // After trimming, "a.com." becomes "a.com"; a result with no dot is dropped.
                if (domain.isEmpty() || !domain.contains('.')) continue

                val start = bareMatcher.start()
                val end = start + domain.length
                // Drops a bare-domain hit that lies inside an http match, such as a host in a
                // query string.
                if (overlaps(matches, start, end)) continue

                matches += UrlMatch(start, end, domain, "https://$domain")
            }
        }

        // The two passes fill the list out of order, and linkifyString needs ascending,
        // non-overlapping matches.
        return matches.sortedBy { it.start }
    }

    private fun overlaps(matches: List<UrlMatch>, start: Int, end: Int): Boolean =
        matches.any { start < it.end && end > it.start }

    private fun trimTrailingPunctuation(url: String): String {
        var end = url.length
        // "x.com!?" trims to "x.com", and a match made only of punctuation trims to an empty
        // string.
        while (end > 0 && TRAILING_PUNCTUATION.contains(url[end - 1])) {
            end--
        }
        return url.substring(0, end)
    }
}
