/*
 * Returns the target unchanged; authState is never read.
 */
package com.ralvonex.ballylive.feature.presentation.player

import com.ralvonex.ballylive.feature.domain.model.AuthState

internal suspend fun passCrowdChatTarget(target: CrowdChatTarget, authState: AuthState): CrowdChatTarget =
    target
