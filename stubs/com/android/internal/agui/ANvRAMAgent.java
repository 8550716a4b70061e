/*
 * Stand-in for the phone's NVRAM agent. The app only declares a field of this type.
 */
package com.android.internal.agui;

public class ANvRAMAgent {
}
