package com.ralvonex.ballylive

import android.content.Intent

object CastUtil {

    /** The extra of a DIAL launch, which the second-screen SDK reads when the activity resumes. */
    private const val DIAL_PARAM = "com.amazon.extra.DIAL_PARAM"

    /** True for an intent that the second-screen SDK's DIAL launch made; ordinary intents and deep links are the app's. */
    fun handleIntentByCastReceiver(intent: Intent?): Boolean {
        return intent?.hasExtra(DIAL_PARAM) == true
    }
}
