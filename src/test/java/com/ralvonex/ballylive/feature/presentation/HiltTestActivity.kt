package com.ralvonex.ballylive.feature.presentation

import androidx.activity.ComponentActivity
import dagger.hilt.android.AndroidEntryPoint

/** An empty screen whose view models Hilt builds, as it does for the app's own screens. */
@AndroidEntryPoint(ComponentActivity::class)
class HiltTestActivity : Hilt_HiltTestActivity()
