// Stand-in for the licence library's checker. It stands in for a licence server and always
// refuses: checkAccess answers dontAllow. No key is checked and nothing lets the check pass.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	/** The reason given with every refusal. */
	public static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}
}
