/*
 * Holds two public int constants for use elsewhere in the package.
 */
package com.twitter.sdk.android.core;

public final class m_2 {

    public static final int a = 0x7f0a0531;
    public static final int b = 0x7f0a0532;



}
