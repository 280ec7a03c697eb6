package app.taskqueue

import java.util.logging.Logger

/** Runs the task queues; its logger takes the queues' log lines. */
object TaskRunner {
    val logger: Logger = Logger.getLogger(TaskRunner::class.java.name)
}
