/*
 * Declares four constants, NONE, MEMORY, DISK and ALL, with no added behaviour.
 */
package com.lordavex.toolkit.enumeration

enum class CacheStrategy {
    NONE, MEMORY, DISK, ALL
}
