/*
 * Builds a Handler for a given Looper, preferring an asynchronous one, and at object
 * initialization passes one built for the main looper to MainThreadWrapper. createHandler picks by
 * SDK level between the reflective createAsync factory and the reflective three-argument
 * constructor, with a plain Handler as the last resort.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHandler {


    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                // Handler.createAsync is looked up reflectively
                Handler::class.java.getDeclaredMethod(
                    "createAsync", Looper::class.java
                ).invoke(null, looper) as Handler
            }
            else -> {
                // async constructor; falls back to a plain handler when it is not available
                try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType,
                    )
                } catch (e: NoSuchMethodException) {
                    // This return exits createHandler at once, so newInstance runs only when the
                    // constructor lookup succeeds.
                    return Handler(looper)
                }.newInstance(looper, null, true)
            }
        }


    }

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        @Suppress("DiscouragedPrivateApi")
        runCatching {
            // runCatching absorbs any reflection or construction failure, so initializing the
            // object does not throw from here.
            MainThreadWrapper(createHandler(Looper.getMainLooper()))
        }
    }
}
