/*
 * Holds the full names of two custom permissions as string constants, grouped in a nested class.
 */
package com.lanrevo.mealplanner.library;

public final class Manifest
{
    public static final class permission
    {
        public static final String A4S_SEND
                = "com.lanrevo.mealplanner.permission.A4S_SEND";
        public static final String C2D_MESSAGE
                = "com.lanrevo.mealplanner.permission.C2D_MESSAGE";
    }
}
