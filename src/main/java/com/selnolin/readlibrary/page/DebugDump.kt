/*
 * Prints the index and numeric code of each character in a fixed sample string.
 */
package com.selnolin.readlibrary.page

fun main(vararg args: String) {
    dumpChars()
}


fun dumpChars() {
    val value = "\u3000  \u3000123"
    value.forEachIndexed { index, c ->
        println("index:$index  value:${c.code}")
    }
}
