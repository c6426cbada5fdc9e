package com.ralvonex.ballylive.feature.presentation.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import com.ralvonex.ballylive.ui.util.fhdSpToSp

private val DevBadgeBlue = Color(0xFF2196F3)

/**
 * Shared "DEV ENV" badge.
 * Renders nothing in this build.
 */
@Composable
fun DevEnvBadge(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 20f.fhdSpToSp()
) {
}
