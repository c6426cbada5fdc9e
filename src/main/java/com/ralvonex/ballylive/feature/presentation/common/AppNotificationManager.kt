/*
 * Shows short toasts when an item is saved to or removed from For You. It uses the application
 * context, so the singleton never holds a screen.
 */
package com.ralvonex.ballylive.feature.presentation.common

import android.content.Context
import android.widget.Toast
import com.ralvonex.ballylive.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Short notices over whatever is on screen. */
@Singleton
class AppNotificationManager @Inject constructor(@ApplicationContext private val context: Context) {

    fun showSavedToForYou() = show(R.string.notice_saved_to_for_you)

    fun showRemovedFromForYou() = show(R.string.notice_removed_from_for_you)

    /**
     * message is a string resource id, not text. Each call builds and shows a new short Toast.
     */
    private fun show(message: Int) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
