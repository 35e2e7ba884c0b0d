/* Stand-in for the Qihoo ad SDK's entry point: an ad service, not rebuilt; loadAd shows no ad. */
package com.qihoo.gamead;

import android.content.Context;

public class QihooAdAgent {
	public static void loadAd(Context context) {
	}
}
