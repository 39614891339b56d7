/*
 * Fixes the behaviour of DBOperater's order store under Robolectric, with each test using the
 * activity and store built in its field initializers. The tests assume the database starts with no
 * rows. A request writes state 0 with an empty transaction number, and a repeated request replaces
 * the row. A purchase needs the order's own product and then can't be undone by a failure notice,
 * while missing-order recovery ignores both rules. A closed store, or one whose file failed to
 * open, drops writes and returns null or empty lists.
 */
package com.brineria.gameworks_payment_java.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBOperaterTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final DBOperater store = new DBOperater(activity);
	
	/**
	 * The lookup returns null for an unknown order, so a missing row fails here with a
	 * NullPointerException rather than an assertion message.
	 */
	private void assertOrder(final DBOperater db, final String pCpOrder, final int state, final String transNo) {
		DBOrderDetailInfo order = db.findOrderDetailInfoByCpOrder(pCpOrder);
		assertEquals(state, order.PurchaseState);
		assertEquals(transNo, order.ChannelTransNo);
	}
	
	@Test
	public void storeKeepsRowsAcrossCloseAndRefusesCallsWhileClosed() {
		assertTrue(store.checkHasPermission());
		store.doOrderRequest("gem", "Gems", "0.99", "CP-1", "t1");
		store.notifyRawOrder("ch", "gem", "CP-1", "0.99", "USD", "T-1", "gem", "{}", "sig");
		store.close();
		
		// Once closed, reads return null or an empty list, and the two writes below are dropped
		// without an exception.
		assertFalse(store.checkHasPermission());
		assertNull(store.findOrderDetailInfoByCpOrder("CP-1"));
		assertTrue(store.findOrderDetailInfoByProduct("gem").isEmpty());
		assertNull(store.findRawPurchaseDetailInfoByCpOrder("CP-1"));
		store.doOrderRequest("gem", "Gems", "0.99", "CP-2", "t2");
		store.notifyOrderPurchased("gem", "CP-1", "T-1");
		
		// A new store on the same context reopens the same file. CP-1 keeps state 0 with an empty
		// transaction, showing the purchase made after close was ignored. CP-2 was never written.
		DBOperater reopened = new DBOperater(activity);
		assertTrue(reopened.checkHasPermission());
		assertOrder(reopened, "CP-1", 0, "");
		assertNull(reopened.findOrderDetailInfoByCpOrder("CP-2"));
		assertEquals("T-1", reopened.findRawPurchaseDetailInfoByCpOrder("CP-1").ChannelRawTransaction);
	}
	
	@Test
	public void orderRequestStoresAllFieldsAndRepeatOverwritesTheRow() {
		store.doOrderRequest("gem", "Gems", "0.99", "CP-1", "2026-12-12 10:00:00");
		DBOrderDetailInfo order = store.findOrderDetailInfoByCpOrder("CP-1");
		assertEquals("gem", order.ProductId);
		assertEquals("Gems", order.ProductName);
		assertEquals("0.99", order.OrderPrice);
		assertEquals("CP-1", order.CpOrderNumber);
		assertEquals("", order.ChannelTransNo);
		assertEquals("2026-12-12 10:00:00", order.OrderDateTime);
		assertEquals(0, order.PurchaseState);
		
		store.notifyOrderPurchased("gem", "CP-1", "T-1");
		// A second request for CP-1 replaces the purchased row: one row is left, with the new
		// price, state 0 and the transaction cleared.
		store.doOrderRequest("gem", "Gems", "1.99", "CP-1", "2026-12-12 11:00:00");
		List<DBOrderDetailInfo> orders = store.findOrderDetailInfoByProduct("gem");
		assertEquals(1, orders.size());
		assertEquals("1.99", orders.get(0).OrderPrice);
		assertEquals(0, orders.get(0).PurchaseState);
		assertEquals("", orders.get(0).ChannelTransNo);
	}
	
	@Test
	public void lookupsFindOrdersAndRawDataAndCloseTheirCursors() {
		store.doOrderRequest("gem", "Gems", "0.99", "CP-1", "t1");
		store.doOrderRequest("coin", "Coins", "1.99", "CP-2", "t2");
		store.doOrderRequest("gem", "Gems", "0.99", "CP-3", "t3");
		
		// The "coin" order is excluded, and the rows come back in insertion order, CP-1 before
		// CP-3.
		List<DBOrderDetailInfo> orders = store.findOrderDetailInfoByProduct("gem");
		assertEquals(2, orders.size());
		assertEquals("CP-1", orders.get(0).CpOrderNumber);
		assertEquals("CP-3", orders.get(1).CpOrderNumber);
		assertNull(store.findOrderDetailInfoByCpOrder("CP-9"));
		assertEquals("t2", store.findOrderDetailInfoByCpOrder("CP-2").OrderDateTime);
		store.notifyRawOrder("ch", "gem", "CP-1", "0.99", "USD", "T-1", "sku", "{}", "sig");
		assertEquals("T-1", store.findRawPurchaseDetailInfoByCpOrder("CP-1").ChannelRawTransaction);
		assertNull(store.findRawPurchaseDetailInfoByCpOrder("CP-9"));
		// ShadowCloseGuard collects a message for each resource that was never closed. A message
		// naming AbstractCursor.close would mean one of the lookups above left its cursor open.
		for(Throwable open : ShadowCloseGuard.getErrors())
			assertFalse(open.getMessage(), open.getMessage().contains("AbstractCursor.close"));
	}
	
	@Test
	public void purchaseNeedsTheOrdersOwnProduct() {
		store.doOrderRequest("gem", "Gems", "0.99", "CP-1", "t1");
		// A purchase naming another product leaves the row at state 0. A purchase for an unknown
		// order, below, creates no row.
		store.notifyOrderPurchased("coin", "CP-1", "T-X");
		assertOrder(store, "CP-1", 0, "");
		store.notifyOrderPurchased("gem", "CP-9", "T-9");
		assertNull(store.findOrderDetailInfoByCpOrder("CP-9"));
		
		store.notifyOrderPurchased("gem", "CP-1", "T-1");
		assertOrder(store, "CP-1", 1, "T-1");
	}
	
	@Test
	public void failedOutcomesSetTheirStateButNeverUndoAPurchase() {
		// These rows start at state 400 with their transaction numbers (see the next test).
		// Cancel, error and unknown then set 401, 400 and 402 and clear the transaction to "".
		store.doForceOrderMissing("gem", "Gems", "0.99", "CP-1", "T-1", "t1");
		store.doForceOrderMissing("gem", "Gems", "0.99", "CP-2", "T-2", "t2");
		store.doForceOrderMissing("gem", "Gems", "0.99", "CP-3", "T-3", "t3");
		store.notifyOrderCancel("gem", "CP-1");
		store.notifyOrderError("gem", "CP-2");
		store.notifyOrderUnknown("gem", "CP-3");
		assertOrder(store, "CP-1", 401, "");
		assertOrder(store, "CP-2", 400, "");
		assertOrder(store, "CP-3", 402, "");
		
		store.doOrderRequest("gem", "Gems", "0.99", "CP-4", "t4");
		store.notifyOrderPurchased("gem", "CP-4", "T-4");
		store.notifyOrderCancel("gem", "CP-4");
		store.notifyOrderError("gem", "CP-4");
		store.notifyOrderUnknown("gem", "CP-4");
		// Once an order is at state 1, none of the three failure notices change its state or
		// transaction.
		assertOrder(store, "CP-4", 1, "T-4");
	}
	
	@Test
	public void missingOrderRecoveryIgnoresProductAndPurchase() {
		store.doForceOrderMissing("gem", "Gems", "0.99", "CP-1", "T-1", "t1");
		assertOrder(store, "CP-1", 400, "T-1");
		
		store.doOrderRequest("gem", "Gems", "0.99", "CP-2", "t2");
		store.notifyOrderPurchased("gem", "CP-2", "T-2");
		// The issue notice takes no product and applies even to a purchased order, setting state
		// 400 and replacing the transaction number. Complete then sets state 1 and keeps T-22.
		store.notifyMissingOrderIssue("CP-2", "T-22");
		assertOrder(store, "CP-2", 400, "T-22");
		store.notifyMissingOrderComplete("CP-2");
		assertOrder(store, "CP-2", 1, "T-22");
	}
	
	@Test
	public void rawOrderKeepsAllFieldsAndIsReplacedPerOrder() {
		store.notifyRawOrder("ch", "gem", "CP-1", "0.99", "USD", "T-1", "sku", "{}", "sig");
		DBRawPurchaseDetailInfo raw = store.findRawPurchaseDetailInfoByCpOrder("CP-1");
		assertEquals("ch", raw.ChannelId);
		assertEquals("gem", raw.ProductId);
		assertEquals("CP-1", raw.CpOrderNumber);
		assertEquals("0.99", raw.ChannelRawPrice);
		assertEquals("USD", raw.ChannelRawCurrency);
		assertEquals("T-1", raw.ChannelRawTransaction);
		assertEquals("sku", raw.ChannelRawSku);
		assertEquals("{}", raw.ChannelRawPurchaseData);
		assertEquals("sig", raw.ChannelRawSignature);
		
		// A second raw record for the same order replaces the first, so the lookup sees only the
		// newer values.
		store.notifyRawOrder("ch", "gem", "CP-1", "1.99", "EUR", "T-2", "sku", "{ }", "sig2");
		raw = store.findRawPurchaseDetailInfoByCpOrder("CP-1");
		assertEquals("1.99", raw.ChannelRawPrice);
		assertEquals("T-2", raw.ChannelRawTransaction);
		assertEquals("sig2", raw.ChannelRawSignature);
	}
	
	@Test
	public void failedOpenLeavesAStoreThatDoesNothing() {
		// The store is closed first, then the database file is replaced by a directory of the same
		// name. This makes the next open fail; mkdirs returning true proves the directory now
		// stands at that path.
		store.close();
		File path = new File(DBHelper.getFullPath(activity));
		path.delete();
		assertTrue(path.mkdirs());
		
		// The constructor must not throw when the open fails. The store then acts like a closed
		// one: no permission, writes dropped, lookups null or empty.
		DBOperater broken = new DBOperater(activity);
		assertFalse(broken.checkHasPermission());
		broken.doOrderRequest("gem", "Gems", "0.99", "CP-1", "t1");
		broken.notifyRawOrder("ch", "gem", "CP-1", "0.99", "USD", "T-1", "sku", "{}", "sig");
		assertNull(broken.findOrderDetailInfoByCpOrder("CP-1"));
		assertTrue(broken.findOrderDetailInfoByProduct("gem").isEmpty());
		assertNull(broken.findRawPurchaseDetailInfoByCpOrder("CP-1"));
		broken.close();
	}
}
