// Stand-in for Tencent's MMKV, whose only artifact carries Android native libraries that do not
// load on the JVM: initialize creates the storage folder and returns it, as the real one does.
package com.tencent.mmkv

import java.io.File

object MMKV {
    @JvmStatic
    fun initialize(rootDir: String): String {
        // Unlike real MMKV, this loads no native library.
        File(rootDir).mkdirs()
        return rootDir
    }
}
