package com.sydatro.plug.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.NetworkException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.model.Card18File;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.stub.card.ShadowTransitIsoDep;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What step 3's load rests on: the same-card check, CardBase.verifyTradeResult, the online step and the APDU
 * exchange, over a card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTransitIsoDep.class)
public class RechargeRulesTest {
	private static final String MISMATCH = "充值前后卡不一致，请重新贴卡充值。";

	/**
	 * Every call opens a fresh channel on the same card object, so the card's balance carries
	 * across calls.
	 */
	private static CardRechargeProcessor processor(TransitCard card) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CardChannel channel = CardChannel.getInstance(card.tag(), activity);
		channel.connect(1);
		return new CardRechargeProcessor(card.tag(), new GjkczManager(activity, null), channel, null);
	}

	/**
	 * Orders have sequence S1 and amount 5000. A null date and time mark a fresh top-up; set ones
	 * mark a retry.
	 */
	private static TradeInfo order(String cardNo, String date, String time) {
		TradeInfo t = new TradeInfo();
		t.cardNo = cardNo;
		t.seqNO = "S1";
		t.tradeAmount = 5000;
		t.date = date;
		t.time = time;
		return t;
	}

	@Test
	public void sameCardCheck() throws Exception {
		TransitCard card = new TransitCard("0000310012345678", "0000", 1000);
		for (String cardNo : new String[] {"0000310087654321", "0000310012345678"}) {
			try {
				processor(card).recharge(order(cardNo, null, null), true);
				fail();
			} catch (TKBException e) {
				// the same card passes the check and stops later, at request 1101
				if (cardNo.equals(card.cardNo)) {
					assertNotEquals(MISMATCH, e.getMessage());
				} else {
					assertEquals(MISMATCH, e.getMessage());
				}
			}
		}
		// Neither attempt loaded anything, so the balance stays at its starting 1000.
		assertEquals(1000, card.balance);
	}

	/**
	 * Replaces all records with one by this terminal at the given date and 03:04:05, so each
	 * branch sees exactly one record.
	 */
	private static void onlyRecordAt(CardRechargeProcessor p, String date) {
		p.tradeInfo.card18Files.clear();
		// Record bytes: sequence 0001, overdraft 000000, amount 0x1388 = 5000, type 02, this
		// terminal's POS id, then date and time.
		p.tradeInfo.card18Files.add(new Card18File(HexUtils.hexStringToBytes("0001" + "000000" + "00001388" + "02"
				+ CardConfig.getPosId(p.tradeInfo) + date + "030405")));
	}

	@Test
	public void verifyTradeResultBranches() throws Exception {
		CardRechargeProcessor p = processor(new TransitCard("0000310012345678", "0000", 1000));
		// doTrade fills tradeInfo, including card18Files, which the retry branches below inspect
		// and replace.
		p.tradeInfo = p.doTrade(1, true);
		// fresh top-up: no date/time from the order, the load goes on
		assertFalse(p.verifyTradeResult(order(p.tradeInfo.cardNo, null, null)));
		assertNull(p.tradeInfo.TAC);
		// retry of an order with date and time: no record of it on the card
		TradeInfo retry = order(p.tradeInfo.cardNo, "20240102", "030405");
		assertTrue(p.verifyTradeResult(retry));
		assertEquals("11111111", p.tradeInfo.TAC);
		assertEquals("0001", p.tradeInfo.tacFlag);
		// a record by this terminal (POS id) at that date and time: the load was written
		p.tradeInfo.card18Files.add(new Card18File(HexUtils.hexStringToBytes("0001" + "000000" + "00001388" + "02"
				+ CardConfig.getPosId(p.tradeInfo) + "20240102" + "030405")));
		assertTrue(p.verifyTradeResult(retry));
		assertEquals("FFFFFFFF", p.tradeInfo.TAC);
		assertEquals("S1", p.tradeInfo.busiFlowId);
		// only an older record by this terminal: 22222222; only a newer one: 11111111 with flag 0002
		onlyRecordAt(p, "20240101");
		assertTrue(p.verifyTradeResult(retry));
		assertEquals("22222222", p.tradeInfo.TAC);
		onlyRecordAt(p, "20240103");
		assertTrue(p.verifyTradeResult(retry));
		assertEquals("11111111", p.tradeInfo.TAC);
		assertEquals("0002", p.tradeInfo.tacFlag);
	}

	@Test
	public void onlineStepRefusedByTheCardFailsTheLoad() throws Exception {
		try {
			// the card refuses the random request (its APDU is a hidden "" here)
			processor(new TransitCard("0000310012345678", "0000", 1000)).executeOnlineTrade(new TradeInfo());
			fail();
		} catch (CardException e) {
			// 6d00 is the card's "instruction not supported" status, passed through unchanged as
			// the error code.
			assertEquals("6d00", e.getErrorCode());
		}
	}

	@Test
	public void apduExchangeEndsOnAnEmptyOrUnreadableReply() throws Exception {
		// A null reply and a reply without usable APDUs must both end the exchange after one
		// request. A second request fails the assertion inside the override.
		for (final String reply : new String[] {null, "APDUS"}) {
			// An array, so the anonymous class can count calls.
			final int[] asked = {0};
			CardRechargeProcessor p = new CardRechargeProcessor(null, new GjkczManager(null, null) {
				@Override
				public String requestApdus(CardBase cardBase, TradeInfo tradeInfo) {
					assertEquals("asked again after " + reply, 1, ++asked[0]);
					return reply;
				}
			}, null, null);
			p.tradeInfo = new TradeInfo();
			try {
				p.exchangeApdus(p.tradeInfo);
				fail();
			} catch (NetworkException e) {
				assertEquals("网络连接失败，请稍后重试", e.getMessage());
			}
		}
	}
}
