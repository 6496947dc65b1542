package com.lordavex.toolkit.enumeration

/**
 * Errors that ApiCall reports itself; the codes are negative, so none is taken for an HTTP status.
 */
enum class Error(val code: Int, val msg: String) {
    SERVER(-1, "服务器连接失败"),
    NULL(-2, "返回数据为空"),
    PARSING(-3, "数据解析失败")
}
