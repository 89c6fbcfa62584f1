/*
 * Exposes the app's two custom permission names as string constants for permission checks.
 */
package nl.lanrevo.mealplanner;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String A4S_SEND="nl.lanrevo.mealplanner.permission.A4S_SEND";
        public static final java.lang.String C2D_MESSAGE="nl.lanrevo.mealplanner.permission.C2D_MESSAGE";
    }
}
