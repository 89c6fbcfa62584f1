/*
 * Writes nullable boxed numbers and booleans to a Parcel by replacing null with zero or false, and
 * stores booleans as an int of 1 or 0. A reader cannot tell a written null from a real zero or
 * false.
 */
package com.generic.android.utils;

import android.os.Parcel;

public final class ParcelUtils {

    private ParcelUtils() {
        throw new UnsupportedOperationException();
    }

    public static void writeInteger(Parcel dest, Integer value) {
        dest.writeInt(value == null ? 0 : value.intValue());
    }

    public static void writeLong(Parcel dest, Long value) {
        dest.writeLong(value == null ? 0l : value.longValue());
    }

    public static void writeFloat(Parcel dest, Float value) {
        dest.writeFloat(value == null ? 0f : value.floatValue());
    }

    public static void writeDouble(Parcel dest, Double value) {
        dest.writeDouble(value == null ? 0d : value.doubleValue());
    }

    public static void writeBoolean(Parcel dest, Boolean value) {
        writeBoolean(dest, value != null && value.booleanValue());
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel source) {
        // Any nonzero int reads as true, which matches the 1 written for true.
        return source.readInt() != 0;
    }
}
