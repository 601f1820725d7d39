/*
 * Holds one public int constant for use elsewhere in the package.
 */
package com.twitter.sdk.android.core;

public final class o_2 {

    public static final int a = 0x7f1103f9;



}
