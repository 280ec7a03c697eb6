package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherLoader {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val main: MainDispatcher? = runCatching {
        HandlerDispatcher(Looper.getMainLooper().createMainHandler(true))
    }.getOrNull()

    // Async handlers come from Handler.createAsync on API 28+, otherwise from the hidden
    // (Looper, Callback, boolean) constructor, falling back to a plain handler when it is missing.
    @JvmStatic
    fun Looper.createMainHandler(async: Boolean): Handler = when {
        !async -> Handler(this)
        Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this) as Handler
        else -> try {
            val ctor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
            // Passes no callback and async = true.
            ctor.newInstance(this, null, true)
        } catch (e: NoSuchMethodException) {
            Handler(this)
        }
    }

    /**
     * Wraps the given handler as-is. No async conversion is applied, unlike main.
     */
    @JvmStatic
    fun createDispatcher(handler: Handler, name: String?): MainDispatcher = HandlerDispatcher(handler, name)
}
