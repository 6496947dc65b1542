/*
 * Declares six constants, ERROR through VERBOSE and then NONE, in this ordinal order.
 */
package com.lordavex.toolkit.enumeration

enum class LogLevel {
    ERROR, WARN, INFO, DEBUG, VERBOSE, NONE
}
