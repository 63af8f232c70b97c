// Stand-in for the anti-cheat SDK's settings.
package com.netease.htprotect;

public class HTProtectConfig
{
	private String mGameKey;
	private int mServerType;

	public void setGameKey(String gameKey)
	{
		mGameKey = gameKey;
	}

	public void setServerType(int serverType)
	{
		mServerType = serverType;
	}
}
