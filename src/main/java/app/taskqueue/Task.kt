package app.taskqueue

/**
 * A named, schedulable unit of work.
 *
 * Tasks are owned by a single [TaskQueue] (enforced in [setQueue]).
 */
abstract class Task(
    val name: String,
    val cancelable: Boolean = true,
) {
    private var queue: TaskQueue? = null

    var nextExecuteNanos: Long = -1L
        internal set

    /**
     * Adding a task to the queue it already has does nothing.
     */
    fun setQueue(queue: TaskQueue) {
        if (this.queue === queue) return
        // Moving a task to a second queue throws IllegalStateException.
        if (this.queue != null) error("task is in multiple queues")
        this.queue = queue
    }

    fun getQueue(): TaskQueue? = queue

    /**
     * Does this task's work.
     */
    abstract fun runOnce(): Long

    override fun toString(): String = name
}
