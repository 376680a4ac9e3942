/*
 * Checks how CardConfig picks per-city settings from a TradeInfo built out of a raw 15 file and a
 * card number, and how CardChannel turns a card's status word into a CardException. card() builds
 * the TradeInfo that every lookup here reads. The channel test talks to a TransitCard through the
 * ShadowTransitIsoDep shadow and sends commands in an order the card enforces.
 */
package com.sydatro.plug.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.model.Card15File;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.stub.card.ShadowTransitIsoDep;
import com.sydatro.plug.stub.card.TransitCard;
import com.sydatro.plug.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What step 1 rests on: CardConfig's per-city POS id / PIN / name (test config.json; city 0000 is looked up by
 * the card number's first four digits), and the card's status word becoming the CardException.
 */
@RunWith(RobolectricTestRunner.class)
public class CardConfigTest {

    /**
     * The city code is written twice, so it fills bytes 0..1 and 2..3 of the file; the city-code
     * field reads bytes 2..3 (see CardFileRulesTest). Both strings must be even-length hex for
     * HexUtils.
     */
    private static TradeInfo card(String city, String cardNo) {
        TradeInfo t = new TradeInfo();
        t.card15File = new Card15File(HexUtils.hexStringToBytes(city + city + "0000000000000000" + cardNo
                + "00000000000000000000"));
        t.cardNo = cardNo;
        return t;
    }

    @Test
    public void posIdByCity() {
        // For city 0000 the key is the card number's prefix, here 0000, which has a POS id.
        assertTrue(CardConfig.hasPosId(card("0000", "0000310012345678")));
        assertEquals("123456789012", CardConfig.getPosId(card("0000", "0000310012345678")));
        // 2420 has an empty POS id: not top-up, default terminal
        assertFalse(CardConfig.hasPosId(card("0000", "2420310012345678")));
        // With 2420 in the 15 file itself, that city is the key, and its empty id again gives
        // false; getPosId still answers with the default terminal.
        assertFalse(CardConfig.hasPosId(card("2420", "0000310012345678")));
        assertEquals("123456789012", CardConfig.getPosId(card("2420", "0000310012345678")));
        // 3100 gives no POS id either.
        assertFalse(CardConfig.hasPosId(card("3100", "0000310012345678")));
    }

    @Test
    public void pinAndNameByCity() {
        // PIN lookup is keyed the same way: city 2420 directly, or prefix 2498 under city 0000; an
        // unknown key gives "" rather than null.
        assertEquals("1234", CardConfig.getCardPin(card("2420", "0000310012345678")));
        assertEquals("1234", CardConfig.getCardPin(card("0000", "2498310012345678")));
        assertEquals("", CardConfig.getCardPin(card("0000", "0000310012345678")));
        assertEquals("", CardConfig.getCardName(card("3100", "0000310012345678")));
        // cardNames is a shared static map, so the entry added here is removed in finally and
        // doesn't outlive this test.
        CardConfig.cardNames.put("7777", "测试卡");
        try {
            assertEquals("测试卡", CardConfig.getCardName(card("0000", "7777310012345678")));
        } finally {
            CardConfig.cardNames.remove("7777");
        }
    }

    @Test
    @Config(shadows = ShadowTransitIsoDep.class)
    public void statusWordBecomesTheError() throws Exception {
        // A card with balance 500 supplies the tag; the channel must be connected before send.
        CardChannel channel = CardChannel.getInstance(new TransitCard("0000310012345678", "0000", 500).tag(),
                RuntimeEnvironment.getApplication());
        channel.connect(1);
        try {
            channel.send(CardCommands.readBinary15, 1); // file 15 before its application is selected
            fail();
        } catch (CardException e) {
            // The status word comes back as the error code in lowercase hex, and the message is
            // the prompt getErrorMessage gives for it.
            assertEquals("6a82", e.getErrorCode());
            assertEquals("请勿移动卡片  并贴紧手机后盖", e.getMessage());
        }
        channel.send(CardCommands.selectDedicatedFile, 1);
        // After the select, the balance read returns 000001f4 (0x1f4 = 500) followed by status
        // 9000.
        assertEquals("000001f49000", HexUtils.bytesToHex(channel.send(CardCommands.getBalanceType2, 1)));
    }
}
