package com.ralvonex.ballylive.feature.presentation.epg

/** A channel row of the program guide. */
data class EpgChannel(val uuid: String, val name: String)

/** A program in the guide; times are epoch ms. */
data class EpgProgram(val id: String, val title: String, val startTime: Long, val endTime: Long)
