/*
 * Robolectric tests of the s3eAndroidGameCombBilling bridge. Calls run inside Game.engine on a
 * started game, and the tests read the purchase and restore callbacks back from Engine. The SDK's
 * payment answer is set with GcFramework.setAnswer, and GcChannelId is cleared after each test.
 */
package com.ea.common;

import static org.junit.Assert.*;

import com.cytelor.marmalade.s3eAndroidGameCombBilling.s3eAndroidGameCombBilling;
import com.cytelor.marmalade.s3eAndroidGameCombBilling.s3eAndroidGameCombBilling.S3EBillingPurchase;
import com.gamecomb.gcframework.GcFramework;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	@After public void tearDown() { System.clearProperty("GcChannelId"); }

	@Test
	public void billingThroughGcSdk() throws Exception
	{
		Main a = Game.start();
		// The channel is set before the bridge is built; at the end it is expected back from
		// s3eAndroidGameCombBillingGetChannelId.
		System.setProperty("GcChannelId", "1273");
		s3eAndroidGameCombBilling b = new s3eAndroidGameCombBilling();
		String[] path = new String[2];
		Game.engine(() -> {
			b.s3eAndroidGameCombBillingStart("");
			b.s3eAndroidGameCombBillingRequestPurchase("order1", 600, 2, "gems", "Gem pack", "cp1");
			b.s3eAndroidGameCombBillingRestoreTransactions();
			path[0] = b.s3eAndroidGameCombBillingCreateRestoreFile("order1");
			path[1] = b.s3eAndroidGameCombBillingCreateRestoreFile("order1");
		});
		// With the default payment answer, the purchase callback carries result 1. Every request
		// field comes back in the purchase unchanged, with status 1.
		Object[] paid = Engine.last("native_PURCHASE_CALLBACK");
		assertEquals(1, paid[0]);
		S3EBillingPurchase p = (S3EBillingPurchase) paid[2];
		assertEquals("order1|gems|Gem pack|cp1|600|2|1", p.m_OrderID + "|" + p.m_ProductId + "|" + p.m_ProductName + "|"
				+ p.m_CpData + "|" + p.m_Amount + "|" + p.m_PaymentMethod + "|" + p.status);
		// Restore reports result 0 and exactly one purchase, whose order id is empty and whose
		// status and payment method are 1.
		Object[] restored = Engine.last("native_RESTORE_CALLBACK");
		assertEquals(0, restored[0]);
		S3EBillingPurchase[] list = (S3EBillingPurchase[]) restored[2];
		assertEquals(1, list.length);
		assertEquals("|1|1", list[0].m_OrderID + "|" + list[0].status + "|" + list[0].m_PaymentMethod);
		// The restore file is a plain file named after the order id under
		// filesDir/restorepurchase. Creating it twice for order1 returns that same path again.
		File marker = new File(a.getFilesDir(), "restorepurchase/order1");
		assertTrue(marker.isFile());
		assertEquals(marker.getPath(), path[1]);
		assertEquals("1273", b.s3eAndroidGameCombBillingGetChannelId());
		assertTrue(b.s3eAndroidGameCombBillingIsSupported());
	}

	@Test
	public void purchaseStatusFollowsPaymentAnswer() throws Exception
	{
		Game.start();
		s3eAndroidGameCombBilling b = new s3eAndroidGameCombBilling();
		// A SUCCESS answer gives result 0 and status 0. A CANCEL answer gives result 1 but still
		// passes order3 through. Each request makes exactly one callback, two in all.
		GcFramework.getInstance().setAnswer("sdkPayment", GcFramework.SUCCESS, "{}");
		Game.engine(() -> b.s3eAndroidGameCombBillingRequestPurchase("order2", 100, 1, "coins", "Coins", ""));
		Object[] paid = Engine.last("native_PURCHASE_CALLBACK");
		assertEquals(0, paid[0]);
		assertEquals(0, ((S3EBillingPurchase) paid[2]).status);
		GcFramework.getInstance().setAnswer("sdkPayment", GcFramework.CANCEL, "{}");
		Game.engine(() -> b.s3eAndroidGameCombBillingRequestPurchase("order3", 100, 1, "coins", "Coins", ""));
		paid = Engine.last("native_PURCHASE_CALLBACK");
		assertEquals(1, paid[0]);
		assertEquals("order3", ((S3EBillingPurchase) paid[2]).m_OrderID);
		assertEquals(2, Engine.count("native_PURCHASE_CALLBACK"));
	}
}
