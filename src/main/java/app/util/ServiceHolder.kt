/*
 * Creates one instance from the creator on the first get and caches it, using double-checked
 * locking. Arguments to later calls are ignored.
 */
package app.util

open class ServiceHolder<T, A>(creator: (A) -> T) {
  @Volatile
  private var value: T? = null
  private var creator: ((A) -> T)? = creator

  operator fun get(arg: A): T {
    value?.let { return it }
    return synchronized(this) {
      value ?: creator!!.invoke(arg).also {
        value = it
        creator = null
      }
    }
  }

  fun getInstance(arg: A): T = get(arg)
}
