package com.sydatro.plug.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydatro.plug.utils.CheckDigit;
import com.sydatro.plug.utils.HexUtils;

import org.junit.Test;

/** Card file parsing (15 and 18 files as the card returns them) and the printed card number's check digit. */
public class CardFileRulesTest {

	static Card15File card15(String hex) {
		// Appends status 9000, since the parser takes the card's reply as returned.
		return new Card15File(HexUtils.hexStringToBytes(hex + "9000"));
	}

	@Test
	public void card15CityCodeCardNumberAndDates() {
		Card15File f = card15("043122530000000101020000000000001234567820200101203012310102");
		// The issuer id is bytes 0..7 with the city at 2..3. The card number is bytes 12..19; the
		// dates are 20..23 and 24..27.
		assertEquals("0431225300000001", f.FKFBS);
		assertEquals("2253", f.CSDM);
		assertEquals("0000000012345678", f.YYXLH);
		assertEquals("20200101", f.QYRQ);
		assertEquals("20301231", f.YXRQ);
		assertEquals("01", f.KZULX);
		assertEquals("02", f.KZILX);
		assertEquals("043122530000000101020000000000001234567820200101203012310102", f.toString());
	}

	@Test
	public void card15Issuer2150TakesCityCodeFromFirstBytes() {
		// "2150" anywhere in the issuer block moves the city code to bytes 0..1
		assertEquals("0431", card15("043122532150000101020000000000001234567820200101203012310102").CSDM);
		assertEquals("2150", card15("215000000000000101020000000000001234567820200101203012310102").CSDM);
	}

	@Test
	public void card15City3300CardNumberIsDecimal() {
		// For city 3300 the number's last four bytes, 0x12345678, become decimal 305419896.
		assertEquals("305419896", card15("043133000000000101020000000000001234567820200101203012310102").YYXLH);
	}

	@Test
	public void card18Record() {
		String hex = "0005" + "000100" + "000003e8" + "02" + "123456789012" + "20240102" + "030405";
		// Record bytes: 2 sequence, 3 overdraft, 4 amount (0x3e8 = 1000), 1 type, 6 terminal, 4
		// date, 3 time.
		Card18File r = new Card18File(HexUtils.hexStringToBytes(hex));
		assertEquals("0005", r.JYXH);
		assertEquals("000100", r.TZXE);
		assertEquals(1000, r.JYJE);
		assertEquals("000003e8", r.JYJE_S);
		assertEquals("02", r.JYLX);
		assertEquals("123456789012", r.JYZDBH);
		assertEquals("20240102", r.JYRQ);
		assertEquals("030405", r.JYSJ);
		assertEquals(hex, r.toString());
		// the date pattern (DateUtils.dayPattern) is a hidden "" string: the time can't be parsed
		assertNull(r.dateTime);
	}

	@Test
	public void checkDigitIsXorLowNibbleMod10() {
		// The ASCII codes of all twelve digits XOR to 0x02, so the check digit is 2.
		assertEquals("1234567890122", CheckDigit.appendCheckDigit("123456789012"));
		assertEquals("820", CheckDigit.appendCheckDigit("82")); // 0x38^0x32 = 0x0A -> 10 % 10
	}
}
