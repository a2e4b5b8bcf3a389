package app.threading

import android.os.Handler

/**
 * Holds the main thread's async handler.
 */
class MainThreadWrapper(val handler: Handler)
