/*
 * Checks two analytics rules. MixpanelSessionUuid ids carry the millis they were made with, and
 * they sort by those millis as plain strings. Two ids made with the same millis still differ, and
 * other strings give no time. FavoritePlayerAdded has a fixed event name and snake_case property
 * keys, with team_name an empty string and position null when they are not given.
 */
package com.ralvonex.ballylive.core.analytics

import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.mixpanel.MixpanelSessionUuid
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsRulesTest {

    @Test
    fun sessionIdsCarryTheirTimeAndNothingElseParses() {
        val earlier = MixpanelSessionUuid.create(1_700_000_000_123)
        // One millisecond apart, so the less-than check below shows that ids order by time when
        // compared as strings.
        val later = MixpanelSessionUuid.create(1_700_000_000_124)
        assertEquals(1_700_000_000_123, MixpanelSessionUuid.timestampMillisOrNull(earlier))
        assertTrue(earlier < later)
        // Two ids made with the same millis must still differ, so an id holds more than its time.
        assertTrue(MixpanelSessionUuid.create(0) != MixpanelSessionUuid.create(0))

        // A random version 4 UUID carries no time, so it must give null, just like text that is no
        // UUID at all.
        assertNull(MixpanelSessionUuid.timestampMillisOrNull(UUID.randomUUID().toString()))
        assertNull(MixpanelSessionUuid.timestampMillisOrNull("session-1"))
        assertNull(MixpanelSessionUuid.timestampMillisOrNull(""))
    }

    @Test
    fun favoriteEventsNameTheirPropertiesInOneForm() {
        val event = FavoritePlayerAdded(playerId = "p-11", playerName = "Ada", teamId = "101", sourceScreen = "details_modal", leagueLevel = "AAA")
        assertEquals("Favorite Player Added", event.name)
        assertEquals(
            mapOf("player_id" to "p-11", "player_name" to "Ada", "team_id" to "101", "team_name" to "",
                "source_screen" to "details_modal", "league_level" to "AAA", "position" to null),
            event.properties,
        )
    }
}
