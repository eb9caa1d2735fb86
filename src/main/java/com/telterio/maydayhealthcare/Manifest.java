/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.telterio.maydayhealthcare;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telterio.maydayhealthcare.permission.C2D_MESSAGE";
    }
}
