/*
 * Declares five constants, DEFAULT through FULL, with no fields or methods.
 */
package com.lordavex.toolkit.enumeration

enum class StatusBar {
    DEFAULT, DEFAULT_LIGHT, IMMERSIVE, IMMERSIVE_DARK, FULL
}
