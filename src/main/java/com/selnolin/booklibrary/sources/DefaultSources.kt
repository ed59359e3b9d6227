package com.selnolin.booklibrary.sources

/**
 * 内置书源的解析规则和分类，id 与 SourceManager.defaultBookSourceConfigs() 的书源网站一致
 */
object DefaultSources {

    /**
     * 追书网（手机版页面，utf-8）
     */
    fun source1(): BookSourceRules = BookSourceRules(
        1, "追书网", "utf-8", "https://www.mangg.net",
        SearchConfig(
            "li.search-item", "h3.name a", "a.cover img", "p.intro", "h3.name a", "p.info",
            "作者：", "最新：", "更新：", "状态："
        ),
        ChapterConfig(
            "div.page a.next", "p.newest a", "p.update", "更新时间：",
            "ul.chapter-list li", "a", "a"
        ),
        ContentConfig("#chaptercontent"),
        BookConfig(
            "ul.sort-list li", "img.cover", "a.name", "a.name", "p.author", "作者：",
            "p.update", "更新：", "p.intro", "简介："
        )
    )

    /**
     * 八一中文网（电脑版页面，gbk）
     */
    fun source2(): BookSourceRules = BookSourceRules(
        3, "八一中文网", "gbk", "https://www.zwdu.com/",
        SearchConfig(
            "div.result-item", "a.result-game-item-title-link", "img.result-game-item-pic-link-img",
            "p.result-game-item-desc", "a.result-game-item-title-link", "p.result-game-item-info-tag",
            "作者：", "最新章节：", "更新时间：", "状态："
        ),
        ChapterConfig(
            "div.listpage a.nextpage", "#info p.newest a", "#info p.time", "最后更新：",
            "#list dd", "a", "a"
        ),
        ContentConfig("#content"),
        BookConfig(
            "#hotcontent div.item", "div.image img", "dl dt a", "dl dt a", "dl dt span", "",
            "dl dt em", "更新：", "dl dd", ""
        )
    )

    /**
     * 默认分类，BookItem 为各书源的分类页地址和书源 id
     */
    fun defaultStorySorts(): ArrayList<StorySort> = arrayListOf(
        StorySort(
            "玄幻", arrayListOf(
                BookItem("https://www.mangg.net/sort/xuanhuan/", 1),
                BookItem("https://www.zwdu.com/xuanhuan/", 3)
            )
        ),
        StorySort(
            "都市", arrayListOf(
                BookItem("https://www.mangg.net/sort/dushi/", 1),
                BookItem("https://www.zwdu.com/dushi/", 3)
            )
        )
    )
}
