@file:JvmName("LanguageModeKt")

package com.valtevio.android.ui.theme

/**
 * Case-sensitive name match. Null or unknown stored values fall back to SYSTEM.
 */
fun resolveLanguageMode(rawValue: String?): LanguageMode =
    LanguageMode.entries.firstOrNull { it.name == rawValue } ?: LanguageMode.SYSTEM
