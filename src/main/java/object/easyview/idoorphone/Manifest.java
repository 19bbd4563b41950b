/*
 * Holds this package's C2D_MESSAGE permission name as a compile-time constant string.
 */
package object.easyview.idoorphone;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="object.easyview.idoorphone.permission.C2D_MESSAGE";
    }
}
