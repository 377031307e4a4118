/*
 * Stand-in for Google ARCore (com.google.ar.core), not served by any registry; written from the app's
 * calls (activity/SplashActivity: ArCoreApk.getInstance().checkAvailability(context), isTransient(),
 * isSupported()). AR support is a device capability that this build does not have, so every check
 * answers UNSUPPORTED_DEVICE_NOT_CAPABLE: a final answer (not transient), not supported.
 */
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    /** The answer of checkAvailability. */
    public enum Availability {
        /** The check is still running; ask again later. */
        UNKNOWN_CHECKING(true, false),
        /** The device cannot run AR. */
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, false),
        /** The device can run AR and AR services are installed. */
        SUPPORTED_INSTALLED(false, true);

        private final boolean transientAnswer;
        private final boolean supported;

        Availability(boolean transientAnswer, boolean supported) {
            this.transientAnswer = transientAnswer;
            this.supported = supported;
        }

        public boolean isTransient() {
            return transientAnswer;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /** Whether AR can run on this device: here never. */
    public Availability checkAvailability(Context context) {
        return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
