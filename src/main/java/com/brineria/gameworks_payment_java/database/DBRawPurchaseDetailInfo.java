package com.brineria.gameworks_payment_java.database;

/**
 * One row of the channel's raw purchase data, kept as the channel gave it.
 */
public class DBRawPurchaseDetailInfo {
	// The id column first, then the fields in the order DBOperater reads them (1 to 9).
	public static String[] COLUNMS_SELECTOR = new String[] {
		"Id", "ChannelId", "ProductId", "CpOrderNumber", "ChannelRawPrice", "ChannelRawCurrency",
		"ChannelRawTransaction", "ChannelRawSku", "ChannelRawPurchaseData", "ChannelRawSignature"
	};
	
	/**
	 * Every field is text stored as passed, so price and currency stay separate, e.g. "0.99" and
	 * "USD".
	 */
	public String ChannelId;
	public String ProductId;
	public String CpOrderNumber;
	public String ChannelRawPrice;
	public String ChannelRawCurrency;
	public String ChannelRawTransaction;
	public String ChannelRawSku;
	public String ChannelRawPurchaseData;
	public String ChannelRawSignature;
}
