/*
 * Holds one reusable composable lambda that draws the outlined back arrow, which mirrors itself in
 * right-to-left layouts.
 */
package com.valtevio.android.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConsoleLoginScreen {
    /**
     * Built once inside the object, so every reader gets the same lambda instance.
     */
    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }
}
