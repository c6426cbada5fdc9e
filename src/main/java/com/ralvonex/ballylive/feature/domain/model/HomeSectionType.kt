/*
 * Lists the two kinds of home section, HOME_HUB and MILB_ZONE.
 */
package com.ralvonex.ballylive.feature.domain.model

enum class HomeSectionType {
    HOME_HUB,
    MILB_ZONE,
}
