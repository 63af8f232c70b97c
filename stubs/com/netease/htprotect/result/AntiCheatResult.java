// Stand-in for the anti-cheat SDK's token result.
package com.netease.htprotect.result;

public class AntiCheatResult
{
	public final int code;
	public final String token;

	public AntiCheatResult(int code, String token)
	{
		this.code = code;
		this.token = token;
	}
}
