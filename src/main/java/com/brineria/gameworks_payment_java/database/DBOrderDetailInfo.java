package com.brineria.gameworks_payment_java.database;

/**
 * One purchase order row. PurchaseState: 0 requested, 1 purchased, 400 error, 401 cancelled,
 * 402 unknown.
 */
public class DBOrderDetailInfo {
	// The id column first, then the fields in the order DBOperater reads them (1 to 7).
	public static String[] COLUNMS_SELECTOR = new String[] {
		"Id", "ProductId", "ProductName", "OrderPrice", "CpOrderNumber",
		"ChannelTransNo", "OrderDateTime", "PurchaseState"
	};
	
	public String ProductId;
	public String ProductName;
	public String OrderPrice;
	public String CpOrderNumber;
	public String ChannelTransNo;
	public String OrderDateTime;
	public int PurchaseState;
	
	public boolean isPurchased() {
		// Only state 1 counts; 0 and the failure states 400 to 402 all return false.
		return PurchaseState == 1;
	}
}
