/*
 * Keeps a local SQLite record of payment orders and of the raw purchase data a channel returns,
 * each row found by its CpOrderNumber. The constructor opens a writable database through DBHelper
 * and sets hasPermission. Every store and find checks that flag first and, when it is false, logs
 * and returns nothing, null or an empty list. The notify methods read an order row, change
 * ChannelTransNo and PurchaseState, and write the row back through storeDBOrderDetailInfo. That
 * method updates an existing row or inserts a new one. doOrderRequest or doForceOrderMissing must
 * create a row first, because every notify method returns silently when no row is found.
 */
package com.brineria.gameworks_payment_java.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.brineria.gameworks_payment_java.utility.GLog;

import java.util.ArrayList;
import java.util.List;

public class DBOperater {
	private SQLiteDatabase mDB;
	private DBHelper mDBHelper;
	
	/**
	 * Turns true only after createDbAccess opens the database without throwing. Every read and
	 * write is refused while it is false, and close clears it again.
	 */
	private boolean hasPermission = false;
	/**
	 * Makes createDbAccess return at once after it has succeeded, so the helper is not built
	 * twice.
	 */
	private boolean isInitialized = false;
	
	public boolean checkHasPermission() {
		return hasPermission;
	}
	
	public DBOperater(final Activity activity) {
		createDbAccess(activity);
	}
	
	private void createDbAccess(final Activity activity) {
		if(isInitialized)
			return;
		
		// If DBHelper or getWritableDatabase throws, the catch leaves hasPermission false. The
		// object stays usable, but each later call only logs an error.
		try {
			mDBHelper = new DBHelper(activity, DBHelper.getFullPath(activity));			
			mDB = mDBHelper.getWritableDatabase();	
			if(mDB != null) {
				mDBHelper.createDb(mDB);
			}
			
			isInitialized = true;
			// This line is reached even when getWritableDatabase returned null. The find methods
			// and the insert branches then skip their work through their own mDB != null checks.
			hasPermission = true;
			GLog.LogWarning("[DBOperater]可以操作数据库");
		} catch (Exception e) {	
			e.printStackTrace();
			hasPermission = false;
			GLog.LogWarning("[DBOperater]无法操作数据库");
		}
	}
	
	/**
	 * Toast must be shown on the UI thread, so the call is posted with runOnUiThread. A null
	 * activity or empty text does nothing.
	 */
	private void showToast(final Activity context, final CharSequence text) {
		if(context == null || TextUtils.isEmpty(text))
			return;
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Records a new order with an empty ChannelTransNo and PurchaseState 0. If a row with the same
	 * CpOrderNumber already exists, all seven of its columns are overwritten.
	 */
	public void doOrderRequest(final String pProductId, final String pProductName, final String pOrderPrice,
			final String pCpOrder, final String pOrderTime) {
		DBOrderDetailInfo info = new DBOrderDetailInfo();
		info.ProductId = pProductId;
		info.ProductName = pProductName;
		info.OrderPrice = pOrderPrice;
		info.CpOrderNumber = pCpOrder;
		info.ChannelTransNo = "";
		info.OrderDateTime = pOrderTime;
		info.PurchaseState = 0;
			
		storeDBOrderDetailInfo(info);
	}
	
	/**
	 * Marks the order as state 1 and stores the channel transaction number. It has no isPurchased
	 * guard, so it overwrites any earlier state. A null pProductId throws NullPointerException to
	 * the caller, because the equals call below is outside any try.
	 */
	public void notifyOrderPurchased(final String pProductId, final String pCpOrder, final String pTransNo) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		// A product id that differs from the stored row leaves that row unchanged.
		if(pProductId.equals(info.ProductId) == false) {
			return;
		}
		info.ChannelTransNo = pTransNo;
		info.PurchaseState = 1;	
		
		storeDBOrderDetailInfo(info);
	}
	
	public void notifyOrderCancel(final String pProductId, final String pCpOrder) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		
		if(pProductId.equals(info.ProductId) == false) {
			return;
		}
		
		// Once an order is purchased, a later cancel cannot move it back to another state. The
		// same guard appears in notifyOrderError and notifyOrderUnknown.
		if(info.isPurchased())
			return;
		
		info.ChannelTransNo = "";
		info.PurchaseState = 401;
		
		storeDBOrderDetailInfo(info);
	}
	
	public void notifyOrderError(final String pProductId, final String pCpOrder) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		
		if(pProductId.equals(info.ProductId) == false) {
			return;
		}
		
		if(info.isPurchased())
			return;
		
		info.ChannelTransNo = "";
		// State 400 is also written by notifyMissingOrderIssue and doForceOrderMissing, so this
		// value alone does not tell which path set it.
		info.PurchaseState = 400;		
		
		storeDBOrderDetailInfo(info);
	}
	
	public void notifyOrderUnknown(final String pProductId, final String pCpOrder) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		
		if(pProductId.equals(info.ProductId) == false) {
			return;
		}
		
		if(info.isPurchased())
			return;
		
		info.ChannelTransNo = "";
		info.PurchaseState = 402;		
		
		storeDBOrderDetailInfo(info);
	}
	
	/**
	 * Unlike the notify methods above, this checks neither the product id nor isPurchased. It can
	 * set a purchased row back to 400 and keeps pTransNo on that row.
	 */
	public void notifyMissingOrderIssue(final String pCpOrder, final String pTransNo) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		
		info.ChannelTransNo = pTransNo;
		info.PurchaseState = 400;	
		
		storeDBOrderDetailInfo(info);
	}
	
	/**
	 * Sets state 1 and keeps whatever ChannelTransNo the row already holds.
	 */
	public void notifyMissingOrderComplete(final String pCpOrder) {
		DBOrderDetailInfo info = findOrderDetailInfoByCpOrder(pCpOrder);
		if(info == null) {
			return;
		}
		
		info.PurchaseState = 1;	
		
		storeDBOrderDetailInfo(info);
	}
	
	//关键订单丢失的问题
	public void doForceOrderMissing(final String pProductId, final String pProductName, final String pOrderPrice,
			final String pCpOrder, final String pTransNo, final String pOrderTime) {
		// Builds the full row itself, so it inserts one when no order exists yet, while the notify
		// methods only change existing rows.
		DBOrderDetailInfo info = new DBOrderDetailInfo();
		info.ProductId = pProductId;
		info.ProductName = pProductName;
		info.OrderPrice = pOrderPrice;
		info.CpOrderNumber = pCpOrder;
		info.ChannelTransNo = pTransNo;
		info.OrderDateTime = pOrderTime;
		info.PurchaseState = 400;
			
		storeDBOrderDetailInfo(info);
	}
	
	/**
	 * Writes to the raw-detail table, which is separate from the order table. A repeated
	 * CpOrderNumber replaces all nine columns of the earlier raw row.
	 */
	public void notifyRawOrder(final String pChannelId, final String pProductId, final String pCpOrder, 
			final String pPrice, final String pCurrency, final String pTransaction, 
			final String pSku, final String pPurchaseData, final String pSignature) {
		DBRawPurchaseDetailInfo info = new DBRawPurchaseDetailInfo();
		info.ChannelId = pChannelId;
		info.ProductId = pProductId;
		info.CpOrderNumber = pCpOrder;
		info.ChannelRawPrice = pPrice;
		info.ChannelRawCurrency = pCurrency;
		info.ChannelRawTransaction = pTransaction;
		info.ChannelRawSku = pSku;
		info.ChannelRawPurchaseData = pPurchaseData;
		info.ChannelRawSignature = pSignature;
		
		storeDBRawPurchaseDetailInfo(info);
	}
	
	private void storeDBRawPurchaseDetailInfo(final DBRawPurchaseDetailInfo rawPurchaseDetailInfo) {
		if(checkHasPermission() == false) {
			GLog.LogError("[DBOperater]無法獲取權限，不能存儲到數據庫");
			return;
		}
		
		try {		
			ContentValues cv = new ContentValues();
			cv.put("ChannelId", rawPurchaseDetailInfo.ChannelId);
			cv.put("ProductId", rawPurchaseDetailInfo.ProductId);
			cv.put("CpOrderNumber", rawPurchaseDetailInfo.CpOrderNumber);
			cv.put("ChannelRawPrice", rawPurchaseDetailInfo.ChannelRawPrice);
			cv.put("ChannelRawCurrency", rawPurchaseDetailInfo.ChannelRawCurrency);
			cv.put("ChannelRawTransaction", rawPurchaseDetailInfo.ChannelRawTransaction);
			cv.put("ChannelRawSku", rawPurchaseDetailInfo.ChannelRawSku);
			cv.put("ChannelRawPurchaseData", rawPurchaseDetailInfo.ChannelRawPurchaseData);
			cv.put("ChannelRawSignature", rawPurchaseDetailInfo.ChannelRawSignature);
			
			// Upsert by lookup: update when a row with this CpOrderNumber is found, insert
			// otherwise.
			DBRawPurchaseDetailInfo foundRawPurchaseDetailInfo = findRawPurchaseDetailInfoByCpOrder(rawPurchaseDetailInfo.CpOrderNumber);			
			// The update branch has no null check on mDB. It is reached only when the lookup found
			// a row, and the lookup returns null whenever mDB is null.
			if(foundRawPurchaseDetailInfo != null) {
				mDB.update(mDBHelper.getTablePurchaseRawDetailName(), cv, 
						"CpOrderNumber=?", 
						new String[] { rawPurchaseDetailInfo.CpOrderNumber });
			}
			else {
				if(mDB != null)
					mDB.insert(mDBHelper.getTablePurchaseRawDetailName(), null, cv);
			}
			
			// The log runs whether insert succeeded or returned -1. Only thrown exceptions go to
			// the catch.
			GLog.Log("Store data: " + rawPurchaseDetailInfo.ProductId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes all seven columns every time. Any field the caller left null is stored as null, so
	 * callers pass the complete record they read with findOrderDetailInfoByCpOrder.
	 */
	private void storeDBOrderDetailInfo(final DBOrderDetailInfo orderDetailInfo) {
		if(checkHasPermission() == false) {
			GLog.LogError("[DBOperater]無法獲取權限，不能存儲到數據庫");
			return;
		}
		
		try {
			ContentValues cv = new ContentValues();
			cv.put("ProductId", orderDetailInfo.ProductId);
			cv.put("ProductName", orderDetailInfo.ProductName);
			cv.put("OrderPrice", orderDetailInfo.OrderPrice);
			cv.put("CpOrderNumber", orderDetailInfo.CpOrderNumber);
			cv.put("ChannelTransNo", orderDetailInfo.ChannelTransNo);
			cv.put("OrderDateTime", orderDetailInfo.OrderDateTime);
			cv.put("PurchaseState", orderDetailInfo.PurchaseState);
			
			DBOrderDetailInfo foundOrderDetailInfo = findOrderDetailInfoByCpOrder(orderDetailInfo.CpOrderNumber);			
			if(foundOrderDetailInfo != null) {
				// The where clause matches CpOrderNumber exactly, so every row with that exact
				// value gets the new contents.
				mDB.update(mDBHelper.getTablePurchaseName(), cv, 
						"CpOrderNumber=?", 
						new String[] { orderDetailInfo.CpOrderNumber });
			}
			else {
				if(mDB != null)
					mDB.insert(mDBHelper.getTablePurchaseName(), null, cv);
			}
			
			GLog.Log("Store data: " + orderDetailInfo.ProductId);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns every order row whose ProductId matches exactly. The list is empty when there is no
	 * permission, no match or an exception. If the loop throws partway, the rows read so far are
	 * still returned.
	 */
	public List<DBOrderDetailInfo> findOrderDetailInfoByProduct(final String pProductId) {
		List<DBOrderDetailInfo> list = new ArrayList<DBOrderDetailInfo>();
		
		if(checkHasPermission() == false) {
			GLog.LogError("[DBOperater]無法獲取權限，不能查詢數據庫");
			return list;
		}

		try {
			// createDb runs before every query here and in both lookups, and the database is
			// passed in again each time.
			mDBHelper.createDb(mDB);	
			
			String[] cols = DBOrderDetailInfo.COLUNMS_SELECTOR; 
			DBOrderDetailInfo tmpResult;
			if(mDB != null) {
				String[] args = new String[]{pProductId};
				Cursor c = mDB.query(mDBHelper.getTablePurchaseName(), cols, 
						"ProductId=?", args, 
						null, null, null);	
				
				while(c.moveToNext()) {
					tmpResult = new DBOrderDetailInfo();
					// The fields are read from cursor indexes 1 to 7, so they depend on the order
					// of COLUNMS_SELECTOR. Index 0 is never read.
					tmpResult.ProductId = c.getString(1);
					tmpResult.ProductName = c.getString(2);
					tmpResult.OrderPrice = c.getString(3);
					tmpResult.CpOrderNumber = c.getString(4);
					tmpResult.ChannelTransNo = c.getString(5);
					tmpResult.OrderDateTime = c.getString(6);
					tmpResult.PurchaseState = c.getInt(7);
					list.add(tmpResult);
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Same lookup pattern as findOrderDetailInfoByCpOrder, but against the raw-detail table, with
	 * nine string fields read from indexes 1 to 9.
	 */
	public DBRawPurchaseDetailInfo findRawPurchaseDetailInfoByCpOrder(final String pCpOrder) {
		if(checkHasPermission() == false) {
			GLog.LogError("[DBOperater]findRawPurchaseDetailInfoByCpOrder 無法獲取權限，不能查詢數據庫");
			return null;
		}
		
		try {
			mDBHelper.createDb(mDB);	
			
			String[] cols = DBRawPurchaseDetailInfo.COLUNMS_SELECTOR; 
			if(mDB != null) {
				String[] args = new String[]{pCpOrder};
				Cursor c = mDB.query(mDBHelper.getTablePurchaseRawDetailName(), cols, 
						"CpOrderNumber=?", args, 					
						null, null, null);	
				
				// The query narrows by exact match, and the loop then returns the first row whose
				// CpOrderNumber equals pCpOrder ignoring case. A null pCpOrder makes the query
				// throw and ends in the catch, which returns null.
				while(c.moveToNext()) {
					DBRawPurchaseDetailInfo tmpResult = new DBRawPurchaseDetailInfo();
					tmpResult.ChannelId = c.getString(1);
					tmpResult.ProductId = c.getString(2);
					tmpResult.CpOrderNumber = c.getString(3);
					tmpResult.ChannelRawPrice = c.getString(4);
					tmpResult.ChannelRawCurrency = c.getString(5);
					tmpResult.ChannelRawTransaction = c.getString(6);
					tmpResult.ChannelRawSku = c.getString(7);
					tmpResult.ChannelRawPurchaseData = c.getString(8);
					tmpResult.ChannelRawSignature = c.getString(9);
					
					if(tmpResult.CpOrderNumber.toLowerCase().equals(pCpOrder.toLowerCase())) {
						c.close();
						return tmpResult;
					}
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the first order row whose CpOrderNumber matches, or null when nothing matches, when
	 * there is no permission, or on any exception. For example, storing "A1" and then looking up
	 * "A1" returns that row.
	 */
	public DBOrderDetailInfo findOrderDetailInfoByCpOrder(final String pCpOrder) {
		if(checkHasPermission() == false) {
			GLog.LogError("[DBOperater]findOrderDetailInfoByCpOrder 無法獲取權限，不能查詢數據庫");
			return null;
		}
		
		try {
			mDBHelper.createDb(mDB);	
			
			String[] cols = DBOrderDetailInfo.COLUNMS_SELECTOR; 
			if(mDB != null) {
				String[] args = new String[]{pCpOrder};
				Cursor c = mDB.query(mDBHelper.getTablePurchaseName(), cols, 
						"CpOrderNumber=?", args, 
						null, null, null);	
				
				while(c.moveToNext()) {
					DBOrderDetailInfo tmpResult = new DBOrderDetailInfo();
					tmpResult.ProductId = c.getString(1);
					tmpResult.ProductName = c.getString(2);
					tmpResult.OrderPrice = c.getString(3);
					tmpResult.CpOrderNumber = c.getString(4);
					tmpResult.ChannelTransNo = c.getString(5);
					tmpResult.OrderDateTime = c.getString(6);
					tmpResult.PurchaseState = c.getInt(7);
					
					if(tmpResult.CpOrderNumber.toLowerCase().equals(pCpOrder.toLowerCase())) {
						c.close();
						return tmpResult;
					}
				}
				c.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Closes the helper and clears both flags. After this the object cannot reopen the database,
	 * because createDbAccess is only reached from the constructor. Later calls log an error and
	 * return early.
	 */
	public void close() {
		if(mDBHelper != null) {
			mDBHelper.close();
			hasPermission = false;
			isInitialized = false;
		}			
	}
}
