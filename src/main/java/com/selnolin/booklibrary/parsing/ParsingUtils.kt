/*
 * Holds an empty helper and a main entry point that only calls it.
 */
package com.selnolin.booklibrary.parsing

fun doNothing() {
    //DoNothing
}

fun main(args: Array<String>) {
    doNothing()
}
