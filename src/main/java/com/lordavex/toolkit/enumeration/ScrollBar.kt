/*
 * Declares four constants, BOTH, VERTICAL, HORIZONTAL and NONE, with no fields or methods.
 */
package com.lordavex.toolkit.enumeration

enum class ScrollBar {
    BOTH, VERTICAL, HORIZONTAL, NONE
}
