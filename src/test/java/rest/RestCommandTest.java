package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.nordelia.viva.models.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;
import backend.VivaBackend;

@RunWith(RobolectricTestRunner.class)
public class RestCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VivaBackend backend;

    @Before
    public void start() throws Exception {
        backend = new VivaBackend().start();
        backend.devices.put("lamp", new VivaBackend.Device("lamp", "Lamp", true));
        backend.devices.put("plug", new VivaBackend.Device("plug", "Plug", false));
        AppUtils.setStringPref(context, "endpoint.api", backend.url());
        AppUtils.setAppToken(context, backend.issueToken());
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static class Result<T> implements Callback<T> {
        final AtomicReference<T> response = new AtomicReference<>();
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        boolean done;

        @Override
        public void onSuccess(T value) {
            response.set(value);
            done = true;
        }

        @Override
        public void onError(VolleyError value) {
            error.set(value);
            done = true;
        }
    }

    @Test
    public void commandsSwitchTheGatewaysDevices() throws Exception {
        // each command waits for the one before, so the gateway's answer below shows both switched
        Result<Object> lights = new Result<>();
        LightsOnCommand lightsOn = new LightsOnCommand(context);
        lightsOn.addListener(lights);
        lightsOn.send();
        await(() -> lights.done);
        assertTrue(backend.devices.get("lamp").on);
        assertFalse(backend.devices.get("plug").on);

        Result<Object> plug = new Result<>();
        DeviceStateCommand plugOn = new DeviceStateCommand(context, false);
        plugOn.addListener(plug);
        plugOn.sendDeviceState("plug", true);
        await(() -> plug.done);
        assertTrue(backend.devices.get("plug").on);

        Result<Gateway> info = new Result<>();
        CustomerInfoCommand command = new CustomerInfoCommand(context);
        command.addListener(info);
        command.execute();
        await(() -> info.done);
        assertNotNull(info.response.get());
        // the answer read through the models' JSON keys: both devices on, as switched above
        assertTrue(info.response.get().getControllableDevices(null).getOnOffDevice("plug").isOn());
        assertTrue(info.response.get().getControllableDevices(null).getOnOffDevice("lamp").isOn());

        // two commands under way at once: each answer cancels only its own request, so both are answered
        Result<Object> off = new Result<>();
        DeviceStateCommand lampOff = new DeviceStateCommand(context, false);
        lampOff.addListener(off);
        Result<Gateway> again = new Result<>();
        CustomerInfoCommand second = new CustomerInfoCommand(context);
        second.addListener(again);
        lampOff.sendDeviceState("lamp", false);
        second.execute();
        await(() -> off.done && again.done);
        assertFalse(backend.devices.get("lamp").on);
    }

    @Test
    public void aSynchronousLogCarriesTheAppsParameters() throws Exception {
        Thread sender = new Thread(() -> new LogCommand(context).sendLog("line one"));
        sender.start();
        await(() -> !sender.isAlive());
        List<java.util.Map<String, String>> logs = backend.reports.get("app/log");
        assertEquals(1, logs.size());
        assertEquals("line one", logs.get(0).get("log"));
        assertEquals(AppUtils.getDeviceId(context), logs.get(0).get("app.uid"));
        assertEquals("Android", logs.get(0).get("app.platform"));
    }

    @Test
    public void withoutATokenNothingIsSent() throws Exception {
        AppUtils.clearAppToken(context);
        Result<Object> result = new Result<>();
        LightsOnCommand command = new LightsOnCommand(context);
        command.addListener(result);
        command.send();
        assertEquals("VivaRest error: Missing token", result.error.get().getMessage());
        assertFalse(backend.devices.get("lamp").on);
    }

    @Test
    public void aRefusedTokenIsNotRetried() throws Exception {
        AppUtils.setAppToken(context, "not-issued");
        Result<Object> result = new Result<>();
        LightsOnCommand command = new LightsOnCommand(context);
        command.addListener(result);
        command.send();
        await(() -> result.done);
        assertTrue(String.valueOf(result.error.get()), result.error.get() instanceof AuthFailureError);
        assertFalse(backend.devices.get("lamp").on);
    }

    @Test
    public void theRetryPolicySendsTheCommandAgainUntilItsRetriesAreUsed() throws Exception {
        List<String> sent = new ArrayList<>();
        RestCommand command = new RestCommand(context, Void.class) {
            @Override
            protected void execute() {
                sent.add("again");
            }
        };
        RestRetryPolicy policy = new RestRetryPolicy(command, 5000, 1, 1f);
        // a timeout inside Volley is retried by Volley itself, not by sending the command again
        policy.retry(new VolleyError("timeout"));
        assertTrue(sent.isEmpty());
        assertEquals(10000, policy.getCurrentTimeout());
        try {
            policy.retry(new RetryVolleyError(new VolleyError("server")));
            throw new AssertionError("no retries are left");
        } catch (VolleyError expected) {
            assertNull(null);
        }
        RestRetryPolicy fresh = new RestRetryPolicy(command, 5000, 1, 1f);
        fresh.retry(new RetryVolleyError(new VolleyError("server")));
        assertEquals(1, sent.size());
    }
}
