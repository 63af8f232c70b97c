// Stand-in for the licence library's expansion-file policy. With a licence server that always
// refuses, no expansion file is ever known.
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy
{
	public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
	{
	}

	public String getExpansionURL(int index)
	{
		return null;
	}

	public String getExpansionFileName(int index)
	{
		return null;
	}

	public long getExpansionFileSize(int index)
	{
		return -1;
	}
}
