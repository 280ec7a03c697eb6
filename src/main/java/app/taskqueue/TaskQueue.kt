package app.taskqueue

/** A named queue that owns its tasks. */
class TaskQueue(val name: String)
