/*
 * Exposes one permission name string as a compile-time constant.
 */
package com.pelmenix.wttcpingpong;

public final class Manifest {
    public static final class permission {
        /**
         * Its value equals this package's name.
         */
        public static final String wttcpingpong = "com.pelmenix.wttcpingpong";
    }
}
