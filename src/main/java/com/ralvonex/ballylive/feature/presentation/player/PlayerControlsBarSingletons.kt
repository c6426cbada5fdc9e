/*
 * Supplies a shared composable slider track that draws a plain full-width, 1.dp high line for the
 * player controls.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because SliderState is experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
object PlayerControlsBarSingletons {
  // Slider track replacement: a full-width, 1.dp high spacer
  private var thinTrack: @Composable (SliderState) -> Unit = { sliderState ->
    Spacer(Modifier.fillMaxWidth().height(1.dp))
  }


  /**
   * Each read returns the single lambda stored in thinTrack.
   */
  internal val sliderTrack: @Composable (SliderState) -> Unit
    get() = thinTrack
}
