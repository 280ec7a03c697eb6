package app.taskqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TaskTest {
    @Test
    public void formatDurationRoundsToTheNearestUnit() {
        assertEquals("  1 ms", TaskLoggerKt.formatDuration(1_499_999L));
        assertEquals(" 42 µs", TaskLoggerKt.formatDuration(41_600L));
        // a value that would round to 1000 moves up a unit
        assertEquals("  1 s ", TaskLoggerKt.formatDuration(999_500_000L));
        assertEquals(" -2 ms", TaskLoggerKt.formatDuration(-1_500_000L));
    }

    @Test
    public void aTaskBelongsToOneQueue() {
        Task task = new Task("sync", true) {
            @Override
            public long runOnce() {
                return -1L;
            }
        };
        TaskQueue first = new TaskQueue("first");
        task.setQueue(first);
        task.setQueue(first);
        assertSame(first, task.getQueue());
        try {
            task.setQueue(new TaskQueue("second"));
            fail("a second queue must be refused");
        } catch (IllegalStateException expected) {
            assertSame(first, task.getQueue());
        }
    }
}
