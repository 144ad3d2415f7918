/*
 * Exposes the custom permission name string as a constant for callers.
 */
package com.sec.android.allshare.framework;

public final class Manifest {

    public static final class permission {

        public static final String PERSONAL_MEDIA = "com.sec.android.permission.PERSONAL_MEDIA";
    }
}
