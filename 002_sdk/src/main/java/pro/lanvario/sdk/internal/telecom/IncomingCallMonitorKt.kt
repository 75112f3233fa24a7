@file:JvmName("IncomingCallMonitorKt")

package pro.lanvario.sdk.internal.telecom

import androidx.annotation.VisibleForTesting

/**
 * filter out invitations whose clientCreatedAt is over 300 seconds / 5 minutes old
 */
@VisibleForTesting
const val MAX_INVITATION_AGE_SECONDS = 300

/**
 * Quiet time after the last wall item before a batch is released.
 */
@VisibleForTesting
const val DEBOUNCE_WINDOW_MS = 500L
