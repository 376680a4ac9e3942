/*
 * Checks CardChannel.getErrorMessage, which maps a status word and a mode to a prompt. The phone
 * table applies until BluetoothCardReader holds a connected socket, then the reader table applies;
 * each table has its own default for unknown words.
 */
package com.sydatro.plug.card;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.helper.classic.BluetoothCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The prompt shown for a card status word: phone (NFC) table, or reader table while a reader is connected. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

	@Test
	public void nfcMessages() {
		assertEquals("您的卡暂不支持充值!", CardChannel.getErrorMessage("6A81", 1));
		assertEquals("数据格式有误 暂不能支付", CardChannel.getErrorMessage("6a86", 0));
		assertEquals("暂不支持该卡充值", CardChannel.getErrorMessage("9302", 1));
		assertEquals("您的卡因兼容问题 暂不能读卡", CardChannel.getErrorMessage("6300", 2));
		// 10003 is longer than a status word but still has its own phone prompt; 1234 falls to the
		// phone default.
		assertEquals("该卡暂时无法充值", CardChannel.getErrorMessage("10003", 1));
		assertEquals("请勿移动卡片  并贴紧、贴稳于手机后盖", CardChannel.getErrorMessage("1234", 1));
	}

	@Test
	public void readerMessages() throws Exception {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		socket.connect();
		// A connected Robolectric socket on the library singleton switches the lookup to the
		// reader table; finally disconnects so later tests see the phone table again.
		BluetoothCardReader.getInstance().onSocketConnected(null, socket);
		try {
			assertEquals("请勿移动卡片  并贴紧蓝牙读卡器", CardChannel.getErrorMessage("6985", 1));
			assertEquals("暂不支持该卡支付", CardChannel.getErrorMessage("9302", 0));
			// 10003 is in the phone table only
			assertEquals("请勿移动卡片  并贴紧、贴稳于蓝牙读卡器", CardChannel.getErrorMessage("10003", 1));
		} finally {
			BluetoothCardReader.getInstance().disconnect();
		}
	}
}
