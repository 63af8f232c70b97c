// Stand-in for the anti-cheat SDK (com.netease.htprotect), which is not rebuilt here. init and
// the tokens answer with the outcome that a run or test has set through setAnswer (by default, a
// server that can't be reached); localSaveEncode and localSaveDecode are a real reversible pair;
// setRoleInfo and ioctl answer plainly.
package com.netease.htprotect;

import android.content.Context;

import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HTProtect
{
	/** The code of an answer from a server that can't be reached. */
	public static final int UNREACHABLE = -1;

	private static volatile int sCode = UNREACHABLE;
	private static volatile String sToken;

	/** Sets the code (200 is success) and token that init and the tokens answer with. */
	public static void setAnswer(int code, String token)
	{
		sCode = code;
		sToken = token;
	}

	public static void init(Context context, String dataRegion, HTPCallback callback, HTProtectConfig config)
	{
		callback.onReceive(sCode, sCode == UNREACHABLE ? "server unreachable" : "");
	}

	public static int setRoleInfo(String businessId, String roleId, String roleName, String roleAccount,
			String roleServer, int serverId, String gameJson)
	{
		return 0;
	}

	/** Answers the request with no data: "". */
	public static String ioctl(int request, String data)
	{
		return "";
	}

	/** Base64 of the UTF-8 text; flags are not used. */
	public static String localSaveEncode(String input, int flags)
	{
		return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
	}

	/** The inverse of localSaveEncode; null for input that it did not make. */
	public static String localSaveDecode(String input, int flags)
	{
		try {
			return new String(Base64.getDecoder().decode(input), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static AntiCheatResult getToken(int timeoutSeconds, String payload)
	{
		return new AntiCheatResult(sCode, sCode == 200 ? sToken : null);
	}

	public static void getTokenAsync(int timeoutSeconds, String payload, GetTokenCallback callback)
	{
		callback.onResult(getToken(timeoutSeconds, payload));
	}
}
