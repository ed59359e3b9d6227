package com.selnolin.booklibrary.model

/**
 * 网络请求的结果：code 为 0 表示成功，body 为返回的文本或错误信息。
 */
data class ApiResponse(val code: Int, val body: String)
