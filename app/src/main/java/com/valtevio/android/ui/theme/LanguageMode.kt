/*
 * A language setting whose SYSTEM option resolves against a locale, plus parsing of stored names
 * that falls back to SYSTEM.
 */
package com.valtevio.android.ui.theme

import java.util.Locale

enum class LanguageMode {
    SYSTEM,
    CHINESE,
    ENGLISH,
    ;

    fun resolve(locale: Locale = Locale.getDefault()): AppLanguage = when (this) {
        // Only the language code is checked: zh-TW gives CHINESE, fr-FR gives ENGLISH.
        SYSTEM -> if (locale.language.equals("zh", ignoreCase = true)) AppLanguage.CHINESE else AppLanguage.ENGLISH
        CHINESE -> AppLanguage.CHINESE
        ENGLISH -> AppLanguage.ENGLISH
    }
}

fun resolveLanguageMode(rawValue: String?): LanguageMode =
    LanguageMode.entries.firstOrNull { it.name == rawValue } ?: LanguageMode.SYSTEM
