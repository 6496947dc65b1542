/*
 * Declares four constants, BOTH, IMG, VIDEO and FILE, with no added behaviour.
 */
package com.lordavex.toolkit.enumeration

enum class MediaType  {
    BOTH, IMG, VIDEO, FILE
}
