/*
 * Public holder for three order reference strings, all null until assigned.
 */
package com.sydatro.plug.model;

public class BankOrderInfo {
	
	// 流水号
	public String seqNo;

	// 银联订单号
	public String bank_NO;

	public String order_ID;


}
