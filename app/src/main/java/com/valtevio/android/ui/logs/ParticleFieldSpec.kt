/*
 * Carries a particle field's intensity, dot count and travel duration in milliseconds.
 */
package com.valtevio.android.ui.logs

data class ParticleFieldSpec(
    val intensity: Float,
    val dotCount: Int,
    val travelDurationMillis: Int
)
