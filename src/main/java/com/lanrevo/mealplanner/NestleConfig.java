package com.lanrevo.mealplanner;

/**
 * With Integer.MAX_VALUE, the number of children is effectively unlimited.
 */
public class NestleConfig {
    /**
     * Maximum number of babies handled by the application
     */
    public static final int NUMBER_BABY_MAX = Integer.MAX_VALUE;
}
