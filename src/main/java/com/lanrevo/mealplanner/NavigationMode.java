/*
 * Three navigation modes, declared without fields or behavior.
 */
package com.lanrevo.mealplanner;

public enum NavigationMode {
  
  Standard(),
  Compatibility(),
  Restricted();
}
