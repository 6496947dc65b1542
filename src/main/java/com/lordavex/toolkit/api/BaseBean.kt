/*
 * Wraps a nullable payload with a status code, a message and paging counts, all defaulting to zero
 * or empty.
 */
package com.lordavex.toolkit.api

data class BaseBean<T>(val data: T?, val code: Int = 0, val message: String = "", val page: Int = 0, val size: Int = 0, val total: Int = 0)
