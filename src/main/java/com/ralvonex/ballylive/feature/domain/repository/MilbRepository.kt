package com.ralvonex.ballylive.feature.domain.repository

import com.ralvonex.ballylive.feature.domain.model.MilbZoneProgram

/**
 * Sections are paged through loadMoreMilbItems, passing each call the cursor from the previous
 * page.
 */
interface MilbRepository {
    suspend fun getMilbZonePrograms(): List<MilbZoneProgram>

    /**
     * Fetches the MiLB zone sections.
     */
    suspend fun getMilbZoneSections(): List<MilbSectionData>

    /**
     * Fetches the next page of items for a section.
     *
     * @param componentType the section's component type.
     * @param apiType the section's api type.
     * @param cursor cursor returned by the previous page.
     * @param limit page size.
     */
    suspend fun loadMoreMilbItems(
        componentType: String,
        apiType: String,
        cursor: String?,
        limit: Int?,
    ): MilbLoadMoreResult
}
