package com.bradarel.activity.im;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's runner. */
public final class ImRunner extends RobolectricTestRunner {
    public ImRunner(Class<?> test) throws InitializationError {
        super(test);
    }
}
