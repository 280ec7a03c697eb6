/*
 * Formats nanosecond durations as fixed-width text and writes task queue events to
 * TaskRunner.logger at FINE level.
 */
package app.taskqueue

/**
 * Rounds to the nearest µs, ms or s and pads to six characters; 1,500,000 gives "  2 ms". Negative
 * values subtract half a unit so truncating division rounds away from zero, so -1,500,000 gives "
 * -2 ms".
 */
internal fun formatDuration(duration: Long): String =
    when {
        duration <= -999500000 -> String.format("%6s", "${(duration - 500000000) / 1000000000} s ")
        duration <= -999500 -> String.format("%6s", "${(duration - 500000) / 1000000} ms")
        duration <= 0 -> String.format("%6s", "${(duration - 500) / 1000} \u00b5s")
        duration < 999500 -> String.format("%6s", "${(duration + 500) / 1000} \u00b5s")
        duration < 999500000 -> String.format("%6s", "${(duration + 500000) / 1000000} ms")
        else -> String.format("%6s", "${(duration + 500000000) / 1000000000} s ")
    }

internal fun Task.log(
    queue: TaskQueue,
    message: String,
) {
    logMessage(this, queue, message)
}

private fun logMessage(
    task: Task,
    queue: TaskQueue,
    message: String,
) {
    // Pads the message to 22 characters so task names line up.
    TaskRunner.logger.fine("${queue.name} ${String.format("%-22s", message)}: ${task.name}")
}
