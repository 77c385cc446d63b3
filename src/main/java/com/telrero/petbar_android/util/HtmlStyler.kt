/*
 * Cleans an HTML fragment and prefixes an inline stylesheet that loads Quicksand fonts from the
 * app assets and sets spacing, heading size and image width. The cleanup runs as successive regex
 * replaceAll passes, each feeding the next, so later passes see what earlier ones removed.
 */
package com.telrero.petbar_android.util

import java.util.regex.Pattern

object HtmlStyler {

    /**
     * Strips empty black spans and empty divs, prepends the stylesheet, then strips
     * "<p>&nbsp;</p>" paragraphs.
     */
    fun styleHtml(rawHtml: String) : String {
        // Matches only this exact attribute text with whitespace-only content, so a span with
        // other content, or different spacing inside the style attribute, is kept.
        val colorTagPattern = Pattern.compile("<span style=\"color:#000000;\">\\s*</span>")
        val colorTagMatcher = colorTagPattern.matcher(rawHtml)
        val colorTagIndent = colorTagMatcher.replaceAll("")
        // Runs after the span pass, so "<div><span style="color:#000000;"> </span></div>" first
        // becomes "<div></div>" and is then removed.
        val emptyDivPattern = Pattern.compile("<div>\\s*</div>")
        val emptyDivMatcher = emptyDivPattern.matcher(colorTagIndent)
        val preparsedHtml = emptyDivMatcher.replaceAll("")
        val stylesheet = "\n" +
                "<style>\n" +
                "    @font-face {\n" +
                "        font-family: Quicksand;\n" +
                "        font-weight: normal;\n" +
                "        src: url('file:///android_asset/fonts/quicksand_medium.ttf');\n" +
                "    }\n" +
                "    @font-face {\n" +
                "        font-family: Quicksand;\n" +
                "        font-weight: bold;\n" +
                "        src: url('file:///android_asset/fonts/quicksand_bold.ttf');\n" +
                "    }\n" +
                "    html {\n" +
                "        font-family: Quicksand;\n" +
                "        padding: 0.8em;\n" +
                "    }\n" +
                "    span {\n" +
                "        line-height: 1.3;\n" +
                "    }\n" +
                "    h1 {\n" +
                "        font-size: 1.6em;\n" +
                "    }\n" +
                "    h1 span {\n" +
                "        line-height: 1.1;\n" +
                "    }\n" +
                "    div {\n" +
                "        display: block;\n" +
                "        margin: .8em 0;\n" +
                "    }\n" +
                "    img {\n" +
                "        max-width: 100%;\n" +
                "        height: auto;\n" +
                "    }\n" +
                "    a {\n" +
                "        word-wrap: break-word;\n" +
                "    }\n" +
                "</style>\n"

        // The stylesheet contains no "<p>&nbsp;</p>", so the last pass over the combined string
        // only changes the HTML body.
        val preparsedItemBase = stylesheet + preparsedHtml
        // This is a literal match with no allowance for whitespace, so "<p> &nbsp; </p>" is kept.
        val emptyPPattern = Pattern.compile("<p>&nbsp;</p>")
        val matcher = emptyPPattern.matcher(preparsedItemBase)

        return matcher.replaceAll("")
    }
}
