package store

import android.content.Context

/**
 * The application's channel store, created with the application context and its analytics id.
 */
class ChannelStore(val context: Context, val analyticsId: String)
