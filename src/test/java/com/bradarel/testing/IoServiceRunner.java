package com.bradarel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bradarel.service.IoService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Runs the service.IoService commands the app starts, as the system would (Robolectric records
 * started services and runs none): one service instance, each command in turn.
 */
public final class IoServiceRunner {

    private ServiceController<IoService> io;
    private int startId;

    /** {@link StartFixture#waitFor}, running the IoService commands the app started meanwhile. */
    public void waitFor(StartFixture app, BooleanSupplier condition, String what) {
        app.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app.app).getNextStartedService()) != null) {
                if (next.getComponent() == null || !IoService.class.getName().equals(next.getComponent().getClassName())) continue;
                if (io == null) io = Robolectric.buildService(IoService.class, next).create();
                io.withIntent(next).startCommand(0, ++startId);
            }
            return condition.getAsBoolean();
        }, what);
    }
}
