/*
 * Checks the find lookups that turn server integers into OrderManager enum constants, and
 * GjkczManager.getPinBlock, which makes a check code only when the 15 file's city is 2253.
 */
package com.sydatro.plug.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydatro.plug.manager.OrderManager.BusiCode;
import com.sydatro.plug.manager.OrderManager.ConsumeType;
import com.sydatro.plug.manager.OrderManager.OtherTradeStatus;
import com.sydatro.plug.manager.OrderManager.TradeStatus;
import com.sydatro.plug.model.Card15File;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.utils.HexUtils;

import org.junit.Test;

/** Server codes mapped by OrderManager's enums, and the check code sent for city 2253 cards. */
public class OrderRulesTest {

	@Test
	public void findKnownAndUnknownCodes() {
		// Unmatched codes fall back per enum: BusiCode gives HFCZ for 42 (0 is ALL), while
		// ConsumeType, TradeStatus and OtherTradeStatus give their ALL constant.
		assertEquals(BusiCode.GJKCZ, BusiCode.find(100231));
		assertEquals(BusiCode.ALL, BusiCode.find(0));
		assertEquals(BusiCode.HFCZ, BusiCode.find(42));
		assertEquals(ConsumeType.GJKXF, ConsumeType.find(2));
		assertEquals(ConsumeType.ALL, ConsumeType.find(42));
		assertEquals(TradeStatus.WAIT, TradeStatus.find(14));
		assertEquals(TradeStatus.TOPUP_AGAIN_2, TradeStatus.find(20));
		assertEquals(TradeStatus.ALL, TradeStatus.find(-1));
		// 99 is matched explicitly, to SUCCESS and SUCCESS1.
		assertEquals(TradeStatus.SUCCESS, TradeStatus.find(99));
		assertEquals(OtherTradeStatus.REFUND_SUCCESS1, OtherTradeStatus.find(17));
		assertEquals(OtherTradeStatus.ALL1, OtherTradeStatus.find(-1));
		assertEquals(OtherTradeStatus.SUCCESS1, OtherTradeStatus.find(99));
	}

	@Test
	public void checkCodeOnlyForCity2253() {
		GjkczManager m = new GjkczManager(null, null);
		TradeInfo t = new TradeInfo();
		t.cardNo = "1234567890123456";
		// Bytes 2..3 of this file hold city 2253, which turns the check code on; the second file
		// carries 2420 there and gets null.
		t.card15File = new Card15File(HexUtils.hexStringToBytes(
				"0431225300000001010200000000000012345678202001012030123101029000"));
		// each digit plus the key digit, mod 10, first 12
		assertEquals("539741505255", m.getPinBlock(null, t));
		t.card15File = new Card15File(HexUtils.hexStringToBytes(
				"0431242000000001010200000000000012345678202001012030123101029000"));
		assertNull(m.getPinBlock(null, t));
	}
}
