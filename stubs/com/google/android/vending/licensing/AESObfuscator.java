// Stand-in for the licence library's obfuscator of cached licence answers; the stand-in policy
// keeps none.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
