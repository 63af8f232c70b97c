/*
 * Connects native game code to the HTProtect anti-cheat SDK. Initialization is guarded by
 * m_initState. A call while init is running does not start the SDK again. A call after success
 * reports straight back through s3eHTProtectInitFinish. The asynchronous init callback sets
 * Success or Fail and then reports to native code. Other methods pass straight through to
 * HTProtect for role info, ioctl requests, local save encoding and tokens. Token results are
 * either returned to the caller or, in the async form, delivered to
 * native_onSdkHTGetTokenCallBack.
 */
import android.util.Log;

import com.ea.common.AndroidGcActivity;
import com.netease.htprotect.HTProtect;
import com.netease.htprotect.HTProtectConfig;
import com.netease.htprotect.callback.GetTokenCallback;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;

class s3eHTProtect 
{
    public enum  InitState{NONE, Initing, Success, Fail};
	/**
	 * Kept per instance, so the guard only works if native code reuses the same s3eHTProtect
	 * object.
	 */
	InitState    m_initState =InitState.NONE;
	/**
	 * Request codes native code passes as the request argument of s3eHTProtectSDKIoctl.
	 */
	public static final int Cmd_GetEmulatorName=1;
	public static final int Cmd_IsRootDevice=2;
	public static final int Cmd_DeviceID=3;

	public static final int Cmd_GetHTPVersion=7;
	public static final int Cmd_GetCollectData=8;
	public static final int Cmd_GetEncHTPVersion=9;
	public static final int Cmd_GetFpToken=15;
	public static final int Cmd_GetHtpStatus=14;
	public static final int Cmd_GetOffStatus=30;

	public void s3eHTProtectSDKInitialize(String dataRegion,String hKey)
	{
	    // NONE and Fail both allow a new init, so a failed init can be retried. Initing skips
	    // without any callback, so native code keeps waiting for the pending one.
	    if (m_initState!=InitState.Success && m_initState!=InitState.Initing)
		{
			m_initState=InitState.Initing;
			Log.d("==HTSDK_JAVA==", "===CUNSTOM HTProtect.init");
			HTProtectConfig htProtectConfig = new HTProtectConfig();
			if (hKey !=null && !hKey.isEmpty())
				htProtectConfig.setGameKey(hKey);
			htProtectConfig.setServerType(1);


			// The SDK context is whichever activity AndroidGcActivity reports as current at call
			// time.
			HTProtect.init(AndroidGcActivity.current(), dataRegion, new HTPCallback() {
				@Override
				public void onReceive(int code, String message) {
					Log.d("==HTSDK_JAVA==", "===CUSTOM NAME YIDUN SDK Init return code is:" + code + " String is:" + message);

					// Only 200 counts as success. Any other code leaves Fail, so the next call
					// starts init again.
					if (code == 200) {
						Log.d("==HTSDK_JAVA==", "===CUNSTOM HTProtect.init success on call back");
						m_initState = InitState.Success;
					}else
					{
						Log.d("==HTSDK_JAVA==", "===CUNSTOM HTProtect.init failed");
						m_initState=InitState.Fail;
					}

					s3eHTProtectInitFinish(code == 200,code,message);
				}
			}, htProtectConfig);
		}else
		{
			Log.d("==HTSDK_JAVA==", "===CUNSTOM HTProtect.init skip, state: "+ m_initState);

			if (m_initState==InitState.Success) {
				// A repeat call after success gets a synthetic success with code 200 and an empty
				// message. A skip while Initing reports nothing.
				s3eHTProtectInitFinish(true, 200, "");
			}
		}
	}
	public int s3eHTProtectSDKSetRoleInfo(String ext_1, String ext_2, String ext_3, String ext_4, String ext_5, int ext_6, String ext_7)
	{
		return HTProtect.setRoleInfo(ext_1,ext_2, ext_3, ext_4, ext_5,ext_6, ext_7);
	}
	public String s3eHTProtectSDKIoctl(int request, String name)
	{
		String result=HTProtect.ioctl(request,name);

		Log.d("==HTSDK_JAVA==", "request is: " + request);
		Log.d("==HTSDK_JAVA==", "name is: " + result);
		Log.d("==HTSDK_JAVA==", "data is: " + name);

		return HTProtect.ioctl(request,name);
    }

	public String s3eHTprotectelocalSaveEncode(String inputData, int flags)
	{
		Log.i("==HTSDK_JAVA==", "local Save Encode inputData");
		String HT_Ret = HTProtect.localSaveEncode(inputData, flags);
		Log.i("==HTSDK_JAVA==", "local Save Encode inputData return");
		return HT_Ret;
	}

	public String s3eHTprotectelocalSaveDecode(String inputData, int flags)
	{
		Log.i("==HTSDK_JAVA==", "local Save Decode inputData");
		String HT_Ret = HTProtect.localSaveDecode(inputData, flags);
		Log.i("==HTSDK_JAVA==", "local Save Decode inputData return");
		return HT_Ret;
	}

	/**
	 * Returns the token only when the result code is 200. A null result or any other code yields
	 * "", so native code always receives a non-null string.
	 */
	public String s3eHTProtectSDKGetToken (int timeSecondsOut, String payload)
	{
		AntiCheatResult tokenResult=HTProtect.getToken(timeSecondsOut, payload);

		if (tokenResult !=null)
		{
            if (tokenResult.code==200) {
                String token = tokenResult.token;
                Log.d("==HTSDK_JAVA==", "getToken success, token: " + token);
                return token;
            }
            else
            {
                Log.d("==HTSDK_JAVA==", "getToken failed, code: " + tokenResult.code);
            }
        }else
		{
			Log.d("==HTSDK_JAVA==", "getToken failed, code: -1");
		}
		return "";
	}
	public void s3eHTProtectSDKGetTokenAsync (int timeSecondsOut, String payload)
	{
		Log.d("==HTSDK_JAVA==", "getTokenAsync start");

		HTProtect.getTokenAsync(timeSecondsOut, payload, new GetTokenCallback() {
			@Override
			public void onResult(AntiCheatResult antiCheatResult) {
				Log.d("==HTSDK_JAVA==", "getTokenAsync onResult, code: " + antiCheatResult.code +" token: "+ antiCheatResult.token);
				// A null token becomes "" and the code is passed through unchanged, so native code
				// must judge success by the code.
				native_onSdkHTGetTokenCallBack(antiCheatResult.token != null ? antiCheatResult.token : "", antiCheatResult.code);
			}
		});
	}


	public void s3eHTProtectStartSendHB()
	{

	}
	public void s3eHTProtectSDKregistInfoReceiver(int iType)
	{
	   
	}

	/**
	 * The shared reporting point for both a fresh init result and the already-initialized
	 * shortcut.
	 */
	public void s3eHTProtectInitFinish(boolean isSuccess, int retCode, String retMsg)
	{
		Log.d("==HTSDK_JAVA==", "s3eHTProtectInitFinish success is: " + isSuccess+" code is: "+ retCode);

	    native_onSdkHTInitCallBack(isSuccess,retCode,retMsg);
	}

    /**
     * These are implemented in the native library; being static, they need no instance.
     */
    private static native void native_onSdkHTInitCallBack(boolean isSuccess, int retCode, String retMsg);
	private static native void native_onSdkHTGetTokenCallBack(String token, int retCode);


}
