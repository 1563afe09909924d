package com.valtevio.android.ui.theme

/** User-selected metric display unit. */
enum class DisplayUnitMode { REAL_CURRENCY, RAW }
