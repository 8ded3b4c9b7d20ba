/*
 * Holds one permission name as a constant inside a nested class.
 */
package com.CRM;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.CRM24Mobile.permission.C2D_MESSAGE";
    }
}
