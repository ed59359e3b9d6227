/*
 * Holds the application Context and a coroutine scope set by init. Reading either before init
 * throws UninitializedPropertyAccessException, and a later init replaces both.
 */
package com.selnolin.booklibrary.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * 为 booklibrary 提供应用的 Context 和协程作用域，由 Application 在 onCreate 中初始化
 */
object AppContextProvider {
    private lateinit var context: Context
    lateinit var scope: CoroutineScope
        private set

    fun init(context: Context, scope: CoroutineScope) {
        this.context = context
        this.scope = scope
    }

    fun getContext(): Context = context
}
