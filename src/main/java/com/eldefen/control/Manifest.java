package com.eldefen.control;

/** Exposes the manifest's permission names as compile-time constants. */
public final class Manifest {

    public static final class permission {
        /**
         * Must match the permission name declared in the manifest exactly.
         */
        public static final java.lang.String C2D_MESSAGE="com.eldefen.control.permission.C2D_MESSAGE";
    }
}
