package com.lib.smartlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lib.smartlib.tcp.MinaTcpService;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does from the manifest and Robolectric leaves out: MinaTcpService
 * answers bindService, and the main looper runs while the example and tests wait.
 */
public class AndroidHost {

    public static MinaTcpService bindTcpService(Application app) {
        MinaTcpService service = Robolectric.setupService(MinaTcpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MinaTcpService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
