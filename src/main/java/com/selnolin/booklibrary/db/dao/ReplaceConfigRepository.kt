/*
 * Loads and saves ReplaceConfig rules as Gson JSON rows in replaceConfig; a save replaces every
 * stored rule, keeping list order.
 */
package com.selnolin.booklibrary.db.dao

import com.selnolin.booklibrary.sources.ReplaceConfig

/**
 * 正文替换规则的存取，按保存顺序读回
 */
object ReplaceConfigRepository {
    suspend fun loadReplaceConfigs(): ArrayList<ReplaceConfig> = loadJsonRows("replaceConfig", ReplaceConfig::class.java)

    suspend fun saveReplaceConfigs(list: List<ReplaceConfig>): Boolean = saveJsonRows("replaceConfig", list)
}
