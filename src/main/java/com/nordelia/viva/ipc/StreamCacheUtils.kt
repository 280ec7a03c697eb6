/*
 * Hands StreamData between threads through one bounded FIFO queue of 50 entries, held in the
 * companion so every caller of getInstance shares it.
 */
package com.nordelia.viva.ipc

import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque

class StreamCacheUtils private constructor() {

    companion object {
        private var cacheUtils: StreamCacheUtils? = null
            get() {
                if (field == null) {
                    field = StreamCacheUtils()
                }
                return field
            }


        private val streamCaches: BlockingDeque<StreamData> = LinkedBlockingDeque(50)

        fun getInstance(): StreamCacheUtils {
            return cacheUtils!!
        }
    }

    fun get(): StreamData? {
        var poll: StreamData? = null
        try {
            // Blocks until an entry arrives; an interrupt makes this return null.
            poll = streamCaches.take()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return poll
    }
    fun put(data: StreamData) {
        try {
            // Blocks while 50 entries are waiting; an interrupt drops this data.
            streamCaches.put(data)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    fun clearCache() {
        streamCaches.clear()
    }
}
