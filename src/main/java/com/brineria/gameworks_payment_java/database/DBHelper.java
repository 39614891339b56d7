/*
 * Builds the path of one SQLite file in the app's database directory and opens it through
 * SQLiteOpenHelper at version 1. onCreate hands the new file to createDb, which creates an order
 * table and a raw channel purchase table. Both statements use IF NOT EXISTS, so createDb can run
 * again on an existing file without error. onUpgrade leaves existing tables as they are.
 */
package com.brineria.gameworks_payment_java.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the order store's database file and creates its two tables: orders, and the channel's raw
 * purchase data.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "gameworks_payment.db";
	/**
	 * SQLiteOpenHelper calls onCreate only for a file that has no version stored yet.
	 */
	private static final int DB_VERSION = 1;
	
	private static final String TABLE_PURCHASE = "PurchaseOrder";
	private static final String TABLE_PURCHASE_RAW_DETAIL = "PurchaseRawDetail";
	
	public DBHelper(final Context context, final String fullPath) {
		// The absolute path from getFullPath is used as the database name. The null factory gives
		// default cursors.
		super(context, fullPath, null, DB_VERSION);
	}
	
	public static String getFullPath(final Context context) {
		return context.getDatabasePath(DB_NAME).getAbsolutePath();
	}
	
	public String getTablePurchaseName() {
		return TABLE_PURCHASE;
	}
	
	public String getTablePurchaseRawDetailName() {
		return TABLE_PURCHASE_RAW_DETAIL;
	}
	
	/**
	 * Creates both tables when they do not exist yet; safe to call before every query.
	 */
	public void createDb(final SQLiteDatabase db) {
		// Id INTEGER PRIMARY KEY is SQLite's rowid alias and gets a value when an insert leaves it
		// out. PurchaseState holds DBOrderDetailInfo's integer codes, and prices and times are
		// kept as TEXT.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE + " ("
				+ "Id INTEGER PRIMARY KEY, ProductId TEXT, ProductName TEXT, OrderPrice TEXT, "
				+ "CpOrderNumber TEXT, ChannelTransNo TEXT, OrderDateTime TEXT, PurchaseState INTEGER)");
		// The columns follow DBRawPurchaseDetailInfo.COLUNMS_SELECTOR in order.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PURCHASE_RAW_DETAIL + " ("
				+ "Id INTEGER PRIMARY KEY, ChannelId TEXT, ProductId TEXT, CpOrderNumber TEXT, "
				+ "ChannelRawPrice TEXT, ChannelRawCurrency TEXT, ChannelRawTransaction TEXT, "
				+ "ChannelRawSku TEXT, ChannelRawPurchaseData TEXT, ChannelRawSignature TEXT)");
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		createDb(db);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}
}
