/*
 * The two concrete UI languages; LanguageMode.resolve maps each setting onto one of these.
 */
package com.valtevio.android.ui.theme

enum class AppLanguage {
    CHINESE,
    ENGLISH,
}
