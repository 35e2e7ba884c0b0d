/* Stand-in for the Qihoo ad SDK's debug switches (no registry serves the SDK): logging stays off. */
package com.qihoo.gamead;

public class AdDebugConfig {
	public static final boolean DEBUG_ERROR = false;
	public static final boolean DEBUG_TRACE = false;
}
