package com.ralvonex.ballylive.ui.util

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Designs are drawn at 1920x1080 px, which a TV shows at 1.5 px per dp. */
private const val FHD_PX_PER_DP = 1.5f

fun fhdPxToDp(px: Float): Dp = (px / FHD_PX_PER_DP).dp

fun Float.fhdSpToSp(): TextUnit = (this / FHD_PX_PER_DP).sp

/** Focus moves do not scroll: the screen positions its lists itself. */
@OptIn(ExperimentalFoundationApi::class)
object NoScrollBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

/**
 * Scrolls to the item, within the items there are; while more are still coming
 * ([clampToEnd] false) an index past the end is left for the list to reach as they arrive.
 */
suspend fun LazyListState.scrollToItemClamped(index: Int, itemCount: Int, clampToEnd: Boolean = true) {
    if (itemCount <= 0) return
    scrollToItem(if (clampToEnd) index.coerceIn(0, itemCount - 1) else index.coerceAtLeast(0))
}
