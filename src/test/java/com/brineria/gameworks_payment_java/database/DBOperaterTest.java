package com.brineria.gameworks_payment_java.database;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBOperaterTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	
	@Test
	public void orderRequestIsStoredAndFoundByCpOrder() {
		DBOperater store = new DBOperater(activity);
		store.doOrderRequest("gem_100", "100 Gems", "0.99", "CP-1", "2026-12-12 10:00:00");
		
		DBOrderDetailInfo order = store.findOrderDetailInfoByCpOrder("CP-1");
		assertEquals("gem_100", order.ProductId);
		assertEquals("100 Gems", order.ProductName);
		assertEquals("0.99", order.OrderPrice);
		assertEquals("CP-1", order.CpOrderNumber);
		assertEquals("", order.ChannelTransNo);
		assertEquals("2026-12-12 10:00:00", order.OrderDateTime);
		assertEquals(0, order.PurchaseState);
	}
}
