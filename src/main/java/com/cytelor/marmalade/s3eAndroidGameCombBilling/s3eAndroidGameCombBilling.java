/*
 * Connects native game code to the GcFramework payment SDK. A purchase request stores its details
 * in the shared purchaseInfo record and posts sdkPayment to the activity's UI thread with
 * payCallback. The callback then stamps a status on that same record and hands it to
 * native_PURCHASE_CALLBACK. Restoring transactions sends native code one fixed placeholder record.
 * A helper creates an empty file per order ID under a restorepurchase folder in the app's files
 * directory.
 */
package com.cytelor.marmalade.s3eAndroidGameCombBilling;

import android.util.Log;

import com.ea.common.AndroidGcActivity;
import com.gamecomb.gcframework.GcFramework;
import com.gamecomb.gcframework.callback.GCFrameworkCallback;
import com.cytelor.marmalade.LoaderAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class s3eAndroidGameCombBilling
{
	public void s3eAndroidGameCombBillingStart(String cacheFileRoot)
	{
		
	}
	public void s3eAndroidGameCombBillingStop()
	{
		Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKPayment stop");
		return;
	}
	
	public void  s3eAndroidGameCombBillingRestart()
	{

	}
	
	public boolean s3eAndroidGameCombBillingIsSupported()
	{
		return true;
	}
	
	public String s3eAndroidGameCombBillingGetChannelId()
	{
		// Asks the SDK singleton directly, on the caller's thread.
		return GcFramework.getInstance().sdkGetChannelId();
	}
	
	public void s3eAndroidGameCombBillingConsumeItem(String order)
	{
		
	}
	
	/**
	 * Built when this object is constructed, so LoaderAPI.getActivity() must already return an
	 * activity at that point.
	 */
	String cacheFileRoot = new String(LoaderAPI.getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/restorepurchase");
	/**
	 * Record handed to the native purchase and restore callbacks; status 0 means success and 1
	 * means cancel or failure, as set by payCallback.
	 */
	public class S3EBillingPurchase
	{
		public String m_OrderID;
		public String m_ProductId;
		public String m_ProductName;
		public String m_CpData;
		public int m_Amount;
		public int m_PaymentMethod;
		public int status;
		public String message;
		
	    S3EBillingPurchase() {
	    	m_OrderID = new String();
	    	m_ProductId = new String();
	    	m_ProductName = new String();
	    	m_CpData = new String();
	    	message = new String();
			m_Amount = 0;
			m_PaymentMethod = 0;
			status = 0;
	    }

	    /**
	     * Copies each field by reference; the String fields are immutable, so the copy shares no
	     * mutable state with its source.
	     */
	    S3EBillingPurchase(S3EBillingPurchase billingPurchase) {
	    	m_OrderID = billingPurchase.m_OrderID;
	    	m_ProductId = billingPurchase.m_ProductId;
	    	m_ProductName = billingPurchase.m_ProductName;
	    	m_CpData = billingPurchase.m_CpData;
	    	m_Amount = billingPurchase.m_Amount;
	    	m_PaymentMethod = billingPurchase.m_PaymentMethod;
			status = billingPurchase.status;
			message = billingPurchase.message;
	    }
	  }

	/**
	 * A single record shared by every request, so a second request made before the SDK answers
	 * replaces the fields the first callback will report.
	 */
	S3EBillingPurchase purchaseInfo = new S3EBillingPurchase();

	//-------------------------------------------
	//PURCHASE
	//-------------------------------------------
	GCFrameworkCallback payCallback = new GCFrameworkCallback() 
	{
        // The SDK's string argument is ignored; success reports status 0 and an empty message
        // along with the stored purchase details.
        @Override
        public void onSuccess(String arg0) { //支付成功
            try 
            {
            	purchaseInfo.status = 0;
            	purchaseInfo.message = "";

            	native_PURCHASE_CALLBACK(0, "", purchaseInfo);
            }
            catch (UnsatisfiedLinkError e) {
        		// Caught when the native method has no registered implementation, so a missing
        		// native side only logs instead of crashing the SDK callback.
        		Log.v("GenericCallback", "UnsatisfiedLinkError: " + 0);
            }
            catch (Exception e) {
        		Log.v("GenericCallback", "Got exception: " + 0);
            }
	    }
            
        @Override
        public void onCancel(String arg0) { //支付取消
            try 
            {
           	// Cancel and failure both send status 1 with an empty message, so native code receives
           	// the same values for either outcome.
           	purchaseInfo.status = 1;
           	purchaseInfo.message = "";
           	
           	native_PURCHASE_CALLBACK(1, "", purchaseInfo);
            }
            catch (UnsatisfiedLinkError e) {
        		Log.v("GenericCallback", "UnsatisfiedLinkError: " + 1);
            }
            catch (Exception e) {
        		Log.v("GenericCallback", "Got exception: " + 1);
            }
        }

        @Override
        public void onFailed(String arg0) { //支付失败
            try 
            {
           	purchaseInfo.status = 1;
           	purchaseInfo.message = "";
           	
           	native_PURCHASE_CALLBACK(1, "", purchaseInfo);
            }
            catch (UnsatisfiedLinkError e) {
        		Log.v("GenericCallback", "UnsatisfiedLinkError: " + 1);
            }
            catch (Exception e) {
        		Log.v("GenericCallback", "Got exception: " + 1);
            }
        }
    };
	

	public void s3eAndroidGameCombBillingRequestProductInformation(String edtSkuName, int paymentMethod, String m_PlayerId, int edtAmount)
	{

	}
	
	public void s3eAndroidGameCombBillingRequestPurchase(String m_OrderID, int m_Amount, int m_PaymentMethod, String m_ProductId, String m_ProductName, String m_CpData)
	{
		// Filled before posting so that payCallback, which reads purchaseInfo, reports this
		// request's details.
		purchaseInfo.m_OrderID = new String(m_OrderID);
		purchaseInfo.m_ProductId = new String(m_ProductId);
		purchaseInfo.m_ProductName = new String(m_ProductName);
		purchaseInfo.m_CpData = new String(m_CpData);
		purchaseInfo.m_Amount = m_Amount;
		purchaseInfo.m_PaymentMethod = m_PaymentMethod;
		
		Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKStartPayment paymoney" + m_Amount);
		try 
		{
			//---make sure this method will run on main thread of activity
			Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKStartPayment::runOnUiThread" + m_OrderID);
			// The SDK call is posted to the activity's UI thread; the outer catch only covers
			// failures while posting, and exceptions thrown by the SDK are caught inside run().
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
	
			@Override
			public void run() {
					try 
					{
						// Reads the latest JSON user data at payment time, when the runnable runs,
						// and passes it to the SDK with the fixed channel string "DEFAULT";
						// m_PaymentMethod is stored but not passed to the SDK.
						String jsonUserData = AndroidGcActivity.current().s3eGcSDKGetLastestJsonUserData();
						Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKStartPayment paymoney" + m_Amount);				
						Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKStartPayment jsonUserData" + jsonUserData);									
						GcFramework.getInstance().sdkPayment(
							LoaderAPI.getActivity(), 
							"DEFAULT", 
							m_Amount, 
							m_ProductName, 
							m_ProductId, 
							m_CpData, 
							jsonUserData, 
							payCallback);
					}
					catch (Exception  e) 
					{
						Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eGcSDKStartPayment::runOnUiThread" + e.toString());
					}
				}
			});
		}
		catch(Exception e)
		{
			Log.d("s3eAndroidGameCombBillingRequestPurchase", "Got Exception" + e.toString());
		}
	}
	/**
	 * Reports one placeholder purchase with empty strings, status 1 and payment method 1, while
	 * the restore call itself carries status 0 and the message "restore callback".
	 */
	public void s3eAndroidGameCombBillingRestoreTransactions()
	{
		//---create some purchases---
		List<S3EBillingPurchase> purchaseArrayList = new ArrayList<S3EBillingPurchase>();
		try
		{
			S3EBillingPurchase s3eBillingPurchaseInfo = new S3EBillingPurchase();	
			s3eBillingPurchaseInfo.m_OrderID = new String("");
			s3eBillingPurchaseInfo.m_ProductName = new String("");
			s3eBillingPurchaseInfo.m_ProductId = new String("");
			s3eBillingPurchaseInfo.m_CpData = new String("");
			s3eBillingPurchaseInfo.message = new String("");
			s3eBillingPurchaseInfo.status = 1;
			s3eBillingPurchaseInfo.m_Amount = 0;
			s3eBillingPurchaseInfo.m_PaymentMethod = 1;
			purchaseArrayList.add(s3eBillingPurchaseInfo);
		}
		catch(Exception e)
		{
			Log.d("s3eAndroidGameCombBillingRequestPurchase", "s3eAndroidGameCombBillingRestoreTransactions" + e.toString());
		}

		// The array length matches the list: 1 normally, and 0 if building the placeholder threw,
		// in which case native code receives an empty array.
		S3EBillingPurchase[] purchases = new S3EBillingPurchase[purchaseArrayList.size()]; 
		for (int i = 0; i < purchaseArrayList.size(); i++) 
		{
			purchases[i] = new S3EBillingPurchase(purchaseArrayList.get(i));
		}
		
		native_RESTORE_CALLBACK(0, "restore callback", purchases);
		Log.d("==JAVA==", "===CUSTOM 3004 JAVA android native_RESTORE_CALLBACK ===\n");
	}

	public static native void native_PURCHASE_CALLBACK(int status, String message, S3EBillingPurchase s3eBillingPurchaseInfo);
	public static native void native_RESTORE_CALLBACK(int status, String message, S3EBillingPurchase[] arrayPurchases);
	
	/**
	 * Returns the path whether or not the folder and file were created, because errors are
	 * swallowed; for example, order ID "A1" gives <filesDir>/restorepurchase/A1 as an empty file.
	 */
	public String s3eAndroidGameCombBillingCreateRestoreFile(String orderID)
	{
		
		String filepath = new String(cacheFileRoot);
		File XMLFolder = new File(filepath);
		if (!XMLFolder.exists()) 
		{
		    try
		    {
		    	XMLFolder.mkdirs();
		    }
		    catch (Exception e)
		    {
		    }
		}
		
		File XMLFile = new File(filepath + "/" + orderID);
		// An existing file is left as it is, so repeating an order ID neither truncates nor
		// recreates it.
		if (!XMLFile.exists()) 
		{
		    try
		    {
		    	XMLFile.createNewFile();
		    }
		    catch (Exception e)
		    {
		    }

		}

		return filepath + "/" + orderID;
	}
	
};
