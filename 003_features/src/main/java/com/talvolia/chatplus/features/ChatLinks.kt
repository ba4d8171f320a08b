/*
 * Turns URLs in chat components into clickable pieces. linkify checks the config switches and a
 * cheap text test, then walk rebuilds the component tree into one flat output, splitting each
 * literal text with linkifyString. linkifyString uses findUrlMatches, which gathers http(s)
 * matches and, if enabled, bare-domain matches, then sorts them by start. If no piece ends up with
 * an open-url click event, the original component is returned unchanged.
 */
package com.talvolia.chatplus.features

import com.talvolia.chatplus.config.Config
import com.talvolia.chatplus.util.ComponentUtil
import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_8828

object ChatLinks {

    private val TRAILING_PUNCTUATION = charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')
    private val HTTP_URL_PATTERN = Pattern.compile("https?://[^\\s<>\\[\\]{}|\\\\^`\"]+", Pattern.CASE_INSENSITIVE)

    // Domains without a scheme, e.g. "example.com/path"; not preceded by '/', '@' or a word character
    private val BARE_DOMAIN_PATTERN = Pattern.compile(
        "(?<![/@\\w])(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+(?:[a-zA-Z]{2,})(?::\\d+)?(?:/[^\\s<>\\[\\]{}|\\\\^`\"]*)?",
        Pattern.CASE_INSENSITIVE
    )

    @JvmStatic
    fun linkify(component: class_5250): class_5250 {
        // Both the global switch and the links switch must be on; otherwise the input instance is
        // returned untouched.
        if (!Config.values.enabled || !Config.values.chatLinksEnabled) {
            return component
        }

        val plain = component.string
        // A quick pre-check on the flattened string, so most chat lines skip the tree rebuild.
        if (!plain.mightContainUrl()) {
            return component
        }

        val out = class_2561.method_43473()
        var changed = false
        // The callback sets changed whenever an output piece carries a class_2558.class_10608
        // event, including one it already had.
        walk(component, out, class_2583.field_24360) { changed = true }
        return if (changed) out else component
    }

    private fun walk(source: class_2561, out: class_5250, inherited: class_2583, onChange: () -> Unit) {
        // Components with LiteralContentsIgnored contents are copied whole under an empty wrapper
        // that carries the inherited style. walk does not visit their children.
        if (source is class_5250 && source.method_10851() is ComponentUtil.LiteralContentsIgnored) {
            out.method_10852(class_2561.method_43473().method_27696(inherited).method_10852(source.method_27661()))
            return
        }

        // The component's own style is combined with the inherited one, and the result is passed
        // down to the children.
        val style = source.method_10866().method_27702(inherited)
        literalText(source)?.let { raw ->
            linkifyString(raw, style).forEach { part ->
                if (part.method_10866().method_10970() is class_2558.class_10608) onChange()
                out.method_10852(part)
            }
        } ?: out.method_10852(class_5250.method_43477(source.method_10851()).method_27696(style))

        // Children are appended flat into the output after this component's own parts, each with
        // the style it inherited.
        source.method_10855().forEach { walk(it, out, style, onChange) }
    }

    private fun String.mightContainUrl(): Boolean {
        if (contains("://", ignoreCase = true)) return true
        if (!Config.values.chatLinksBareDomains) return false
        // With bare domains on, "hi.5" does not pass because it has no letter, while "a.io" does
        // pass.
        return contains('.') && any { it.isLetter() }
    }

    // Existing open-url events are always kept; other click events only unless overriding is enabled
    private fun preservesExistingClickEvent(style: class_2583): Boolean {
        val clickEvent = style.method_10970() ?: return false

        return if (clickEvent is class_2558.class_10608) {
            true
        } else {
            !Config.values.chatLinksOverrideOtherClickEvents
        }
    }

    private fun literalText(component: class_2561): String? {
        val contents = component.method_10851()
        if (contents is class_8828 && contents !is ComponentUtil.LiteralContentsIgnored) {
            return contents.comp_737()
        }
        return null
    }

    private fun linkifyString(text: String, style: class_2583): List<class_2561> {
        // Text that already opens a URL keeps its event. If overriding is off, any other existing
        // click event also keeps the text unsplit.
        if (preservesExistingClickEvent(style)) {
            return listOf(class_2561.method_43470(text).method_27696(style))
        }

        val matches = findUrlMatches(text)
        if (matches.isEmpty()) {
            return listOf(class_2561.method_43470(text).method_27696(style))
        }

        val parts = mutableListOf<class_2561>()
        var lastEnd = 0

        for (match in matches) {
            // Text that is no valid URI stays plain, as part of the next piece of text.
            val uri = try { URI(match.openUrl) } catch (e: URISyntaxException) { continue }
            if (match.start > lastEnd) {
                parts.add(class_2561.method_43470(text.substring(lastEnd, match.start)).method_27696(style))
            }

            parts.add(
                class_2561.method_43470(match.display).method_27696(
                    style
                        .method_30938(true)
                        .method_10958(class_2558.class_10608(uri))
                )
            )
            // The matches are sorted and do not overlap, so lastEnd only grows and the substrings
            // never cross.
            lastEnd = match.end
        }

        if (lastEnd < text.length) {
            parts.add(class_2561.method_43470(text.substring(lastEnd)).method_27696(style))
        }

        return parts
    }

    private fun findUrlMatches(text: String): List<UrlMatch> {
        val matches = mutableListOf<UrlMatch>()

        val httpMatcher = HTTP_URL_PATTERN.matcher(text)
        while (httpMatcher.find()) {
            val trimmed = trimTrailingPunctuation(httpMatcher.group())
            if (trimmed.isEmpty()) continue
            // Trimming only removes characters from the end, so the match start stays valid and
            // the end shrinks by the trimmed length.
            val end = httpMatcher.start() + trimmed.length
            matches.add(UrlMatch(httpMatcher.start(), end, trimmed, trimmed))
        }

        if (Config.values.chatLinksBareDomains) {
            val bareMatcher = BARE_DOMAIN_PATTERN.matcher(text)
            while (bareMatcher.find()) {
                val trimmed = trimTrailingPunctuation(bareMatcher.group())
                if (trimmed.isEmpty() || !trimmed.contains('.')) continue
                val url = "https://$trimmed"
                val start = bareMatcher.start()
                val end = bareMatcher.start() + trimmed.length
                // Skip domains already covered by an http(s) match
                if (matches.overlaps(start, end)) continue
                matches.add(UrlMatch(start, end, trimmed, url))
            }
        }

        return matches.sortedBy { it.start }
    }

    private fun List<UrlMatch>.overlaps(start: Int, end: Int): Boolean {
        // Half-open ranges: [3,8) and [8,12) do not overlap, but [3,8) and [7,12) do.
        return any { start < it.end && end > it.start }
    }

    private fun trimTrailingPunctuation(url: String): String {
        return url.trimEnd { it in TRAILING_PUNCTUATION }
    }

    private data class UrlMatch(
        val start: Int,
        val end: Int,
        val display: String,
        val openUrl: String
    )

}
