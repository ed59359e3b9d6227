/*
 * Builds a new list of text replacements on each call, each pairing a matched string with its
 * substitute.
 */
package com.selnolin.booklibrary.sources

object ReplaceRules {
    fun getRules():ArrayList<ReplaceConfig> {
        val rules = ArrayList<ReplaceConfig>()

        // Doubled line breaks, in three spellings, collapse to one.
        rules.add(ReplaceConfig("<br /><br />", "<br />"))
        rules.add(ReplaceConfig("<br><br>", "<br />"))
        rules.add(ReplaceConfig("<br/><br/>", "<br />"))

        rules.add(ReplaceConfig("&nbsp;", ""))

        rules.add(ReplaceConfig("&amp;", "&"))
        return rules
    }
}
