/*
 * Writes the default book source configurations and book sources out as two JSON files when run
 * through main.
 */
package com.selnolin.booklibrary.sources

import com.google.gson.GsonBuilder
import java.io.File

fun exportSources(){
    val dbs=SourceManager.defaultBookSourceConfigs()
    val dbc=SourceManager.defaultBookSources()
    // HTML escaping is off, so characters such as < and & in the rules stay literal in the JSON.
    val gson= GsonBuilder().disableHtmlEscaping().create()
    val file=File("D:/zReader/themes/ayer/source/app/bookSource.json")
    // Missing parent directories are created first, because writeText does not create them.
    if (!file.exists()) {
        file.parentFile?.mkdirs()
        file.createNewFile()
    }
    val bookConfigFile=File("D:/zReader/themes/ayer/source/app/bookConfig.json")
    if (!bookConfigFile.exists()) {
        bookConfigFile.parentFile?.mkdirs()
        bookConfigFile.createNewFile()
    }
    file.writeText(gson.toJson(dbs))
    bookConfigFile.writeText(gson.toJson(dbc))
}

fun main(args: Array<String>) {
    exportSources()
}
