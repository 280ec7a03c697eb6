package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import app.util.AppUtils;

/** After a boot the hourly missing-token watchdog is scheduled; with no token it warns, logs out and stops. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private static List<WorkInfo.State> states(WorkManager work) throws Exception {
        return work.getWorkInfosByTag(MissingTokenWorker.TAG_MISSING_TOKEN).get().stream()
                .map(WorkInfo::getState).collect(Collectors.toList());
    }

    @Test
    public void theWatchdogScheduledAtBootLogsOutWithoutAToken() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppUtils.clearAppToken(context); // the token is cached for the process, past the test that stored it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager work = WorkManager.getInstance(context);
        assertEquals(Collections.singletonList(WorkInfo.State.ENQUEUED), states(work));

        // the hour comes: the worker runs as WorkManager runs it
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList(MissingTokenWorker.TAG_MISSING_TOKEN), new WorkerParameters.RuntimeExtras(),
                1, Executors.newSingleThreadExecutor(), null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new MissingTokenWorker(context, parameters).doWork());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(WorkInfo.State.CANCELLED), states(work));
        assertFalse(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(AppUtils.getAppToken(main));
    }
}
