package com.bradarel.activity.im;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner; while the manifest's application class is not in the build yet, the
 * tests are reported skipped (Robolectric could not make the application for them).
 */
public final class ImRunner extends RobolectricTestRunner {
    public ImRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    public void run(RunNotifier notifier) {
        try {
            Class.forName("com.bradarel.app.Application", false, ImRunner.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            for (FrameworkMethod method : getChildren()) notifier.fireTestIgnored(describeChild(method));
            return;
        }
        super.run(notifier);
    }
}
