/*
 * Checks how ServiceManager starts, binds, answers unknown actions and stops, using ServiceHarness
 * without starting any devices. broadcasts collects the action of every intent sent on the
 * application, so the start and stop completion broadcasts can be found.
 */
package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {

    private static List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction)
                .collect(Collectors.toList());
    }

    @Test
    public void bindAnswerAndStop() throws Exception {
        ServiceHarness service = new ServiceHarness("127.0.0.1:9");
        assertNotNull(service.mSubscriber);
        // Binding answers only the subscription intent; another action or an explicit component
        // intent gets null.
        assertNull(service.mController.get().onBind(new Intent("some.other.ACTION")));
        assertNull(service.mController.get().onBind(new Intent(RuntimeEnvironment.getApplication(), ServiceManager.class)));
        assertEquals("1.0.0", service.mSubscriber.getServiceVersion());
        assertTrue(broadcasts().contains("com.sec.android.allshare.framework.ServiceManager.START_COMPLETED"));

        // Unknown actions, async or sync, are answered with NOT_SUPPORTED_FRAMEWORK_VERSION.
        Bundle async = service.async(A + "ACTION_NO_SUCH_ASYNC", new Bundle(), 5000);
        assertEquals("NOT_SUPPORTED_FRAMEWORK_VERSION", async.getString("BUNDLE_ENUM_ERROR"));
        Bundle sync = service.sync(A + "ACTION_NO_SUCH_SYNC", new Bundle());
        assertEquals("NOT_SUPPORTED_FRAMEWORK_VERSION", sync.getString("BUNDLE_ENUM_ERROR"));

        // close returns true only when the service stopped itself after the unbind.
        assertTrue(service.close());
        assertTrue(broadcasts().contains("com.sec.android.allshare.framework.ServiceManager.STOP_COMPLETED"));
    }
}
