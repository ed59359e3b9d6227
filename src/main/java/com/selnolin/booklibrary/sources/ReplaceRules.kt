package com.selnolin.booklibrary.sources

object ReplaceRules {
    fun getRules():ArrayList<ReplaceConfig> {
        val rgx = ArrayList<ReplaceConfig>()

        // Doubled break tags in all three spellings collapse to one; non-breaking space entities
        // are dropped.
        rgx.add(ReplaceConfig("<br /><br />", "<br />"))
        rgx.add(ReplaceConfig("<br><br>", "<br />"))
        rgx.add(ReplaceConfig("<br/><br/>", "<br />"))

        rgx.add(ReplaceConfig("&nbsp;", ""))

        rgx.add(ReplaceConfig("&amp;", "&"))
        return rgx
    }
}
