/*
 * Robolectric tests of the s3eHTProtect bridge. Before each test a game activity is started
 * through reflection. Each test sets the code and token that HTProtect hands back with setAnswer,
 * then reads the native callbacks the bridge raised through Engine.count and Engine.last.
 */
import static org.junit.Assert.*;

import com.ea.common.Engine;
import com.netease.htprotect.HTProtect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HTProtectTest
{
	private s3eHTProtect ht;

	@Before
	public void setUp() throws Exception
	{
		// Game is package-private in com.ea.common.
		ReflectionHelpers.callStaticMethod(Class.forName("com.ea.common.Game"), "start");
		ht = new s3eHTProtect();
	}

	@Test
	public void initOnceThenRoleIoctlSavesAndTokens()
	{
		HTProtect.setAnswer(200, "tok");
		ht.s3eHTProtectSDKInitialize("CN", null);
		// The second initialize runs with a failing 500 answer, yet the expected last callback is
		// still the first success, {true, 200, ""}, although both calls raise a callback.
		HTProtect.setAnswer(500, null);
		ht.s3eHTProtectSDKInitialize("CN", "gameKey");
		assertEquals(2, Engine.count("native_onSdkHTInitCallBack"));
		assertArrayEquals(new Object[] {true, 200, ""}, Engine.last("native_onSdkHTInitCallBack"));

		assertEquals(0, ht.s3eHTProtectSDKSetRoleInfo("biz", "r1", "Mayor", "acc", "s1", 7, "{}"));
		assertEquals("", ht.s3eHTProtectSDKIoctl(s3eHTProtect.Cmd_GetHTPVersion, "v"));
		// The encoded save must differ from the plain text "city=42" and still decode back to it
		// with the same second argument, 0.
		String saved = ht.s3eHTprotectelocalSaveEncode("city=42", 0);
		assertNotEquals("city=42", saved);
		assertEquals("city=42", ht.s3eHTprotectelocalSaveDecode(saved, 0));

		HTProtect.setAnswer(200, "tok");
		assertEquals("tok", ht.s3eHTProtectSDKGetToken(3, "payload"));
		// The async form hands the same token and code to native_onSdkHTGetTokenCallBack instead
		// of returning them.
		ht.s3eHTProtectSDKGetTokenAsync(3, "payload");
		assertArrayEquals(new Object[] {"tok", 200}, Engine.last("native_onSdkHTGetTokenCallBack"));
	}

	@Test
	public void failedInitIsRetriedAndFailedTokensAreEmpty()
	{
		// No answer has been set in this test, so init is expected to fail with
		// HTProtect.UNREACHABLE, and tokens then come back as "" with that code.
		ht.s3eHTProtectSDKInitialize("CN", "");
		Object[] failed = Engine.last("native_onSdkHTInitCallBack");
		assertEquals(false, failed[0]);
		assertEquals(HTProtect.UNREACHABLE, failed[1]);
		assertEquals("", ht.s3eHTProtectSDKGetToken(3, "payload"));
		ht.s3eHTProtectSDKGetTokenAsync(3, "payload");
		assertArrayEquals(new Object[] {"", HTProtect.UNREACHABLE}, Engine.last("native_onSdkHTGetTokenCallBack"));

		// After a failure, a later initialize is tried again and succeeds once the answer is 200.
		HTProtect.setAnswer(200, "tok");
		ht.s3eHTProtectSDKInitialize("CN", "");
		assertArrayEquals(new Object[] {true, 200, ""}, Engine.last("native_onSdkHTInitCallBack"));
	}
}
