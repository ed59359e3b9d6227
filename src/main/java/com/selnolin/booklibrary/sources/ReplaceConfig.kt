/*
 * Holds two immutable strings, a target and a replacement, as one value.
 */
package com.selnolin.booklibrary.sources

data class ReplaceConfig(val target: String, val replacement: String)
