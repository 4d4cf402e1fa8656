// Stand-in for gdx-pay's Android store entry point: PurchaseSystem.resolve() calls IAP.setup() by
// reflection on Android, and this installs a Google Play stand-in that owns nothing and answers
// every purchase as not paid (cancelled). Only a test's own PurchaseManager can make a purchase succeed.
package com.badlogic.gdx.pay.android;

import java.util.Date;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;

public class IAP {
	public static void setup () {
		PurchaseSystem.setManager(new UnpaidStore());
	}

	/** Store stand-in: installs at once, never takes payment, restores nothing. */
	public static class UnpaidStore implements PurchaseManager {
		private PurchaseObserver observer;

		@Override
		public String storeName () {
			return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
		}

		@Override
		public void install (PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
			this.observer = observer;
			observer.handleInstall();
		}

		@Override
		public boolean installed () {
			return observer != null;
		}

		@Override
		public void dispose () {
			observer = null;
		}

		@Override
		public void purchase (String identifier) {
			if (observer == null) return; // never installed or disposed: no observer to answer
			Transaction t = new Transaction();
			t.setIdentifier(identifier);
			t.setStoreName(storeName());
			Date now = new Date();
			t.setPurchaseTime(now);
			t.setReversalTime(now);
			t.setReversalText(Transaction.REVERSAL_TEXT_CANCELLED);
			observer.handlePurchase(t);
		}

		@Override
		public void purchaseRestore () {
			if (observer != null) observer.handleRestore(new Transaction[0]);
		}

		@Override
		public Information getInformation (String identifier) {
			return Information.UNAVAILABLE;
		}
	}
}
