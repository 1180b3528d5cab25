/*
 * Compose Modifier extensions, each appending a MaskModifierElement with its own fixed tag through
 * then, so earlier modifiers in the chain are kept.
 */
@file:JvmName("ModifiersKt")

package com.amplitude.android.sessionreplay.compose

import androidx.compose.ui.Modifier
import mask.MaskModifierElement

fun Modifier.ampMask() = then(MaskModifierElement("amp-mask"))

fun Modifier.ampUnmask() = then(MaskModifierElement("amp-unmask"))

fun Modifier.ampBlock() = then(MaskModifierElement("amp-block"))

fun Modifier.ampBitmap() = then(MaskModifierElement("amp-bitmap"))
