/*
 * Runs one payment flow against a Robolectric activity and prints what the store then holds; it
 * asserts nothing. Two orders for the same product are requested, one is purchased and the other
 * cancelled. Raw channel data is stored for the purchased order, and both orders and that raw row
 * are read back. Going by the rules DBOperaterTest checks, CP-1 should print state 1 with its
 * transaction number, and CP-2 should print state 401 with an empty one.
 */
package com.brineria.gameworks_payment_java.database;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The order store as a payment flow uses it; run with: mvn -q test -Dtest=DBOperaterExample
 */
@RunWith(RobolectricTestRunner.class)
public class DBOperaterExample {
	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DBOperater store = new DBOperater(activity);
		
		store.doOrderRequest("gem_100", "100 Gems", "0.99", "CP-1001", "2026-12-12 10:00:00");
		store.doOrderRequest("gem_100", "100 Gems", "0.99", "CP-1002", "2026-12-12 10:05:00");
		// This transaction number is the one the loop below prints for CP-1.
		store.notifyOrderPurchased("gem_100", "CP-1001", "GPA.3341-0001");
		store.notifyOrderCancel("gem_100", "CP-1002");
		store.notifyRawOrder("googleplay", "gem_100", "CP-1001", "0.99", "USD", "GPA.3341-0001",
				"gem_100", "{\"orderId\":\"GPA.3341-0001\"}", "c2lnbmF0dXJl");
		
		// Both rows for the product come back, in the order they were requested.
		for(DBOrderDetailInfo order : store.findOrderDetailInfoByProduct("gem_100")) {
			System.out.println(order.CpOrderNumber + " " + order.ProductName + " " + order.OrderPrice
					+ " state " + order.PurchaseState + " trans '" + order.ChannelTransNo + "'");
		}
		DBRawPurchaseDetailInfo raw = store.findRawPurchaseDetailInfoByCpOrder("CP-1001");
		System.out.println("raw " + raw.CpOrderNumber + " " + raw.ChannelId + " " + raw.ChannelRawPrice + " "
				+ raw.ChannelRawCurrency + " " + raw.ChannelRawTransaction + " " + raw.ChannelRawPurchaseData);
		
		// After close the store ignores further calls instead of throwing.
		store.close();
	}
}
