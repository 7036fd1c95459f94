/*
 * Holds a shared placeholder text for values that are not available.
 */
package com.garrovik.mobileapp.utils;

public class Const
{
    public static final String N_A = "N/A";
}
