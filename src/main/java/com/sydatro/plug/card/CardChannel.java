/*
 * Wraps one NFC tag's ISO-DEP link as a shared object that opens the connection, sends APDU
 * commands and turns failures into CardException with a user-facing message. getInstance builds a
 * new channel only when the tag object changes, so callers call connect(mode) first, then send or
 * sendAndCheck, then close. Every failure path picks its text through getErrorMessage, which reads
 * the status word, chooses the phone or Bluetooth reader table, and fills each %s with the
 * operation name derived from mode. Both tables are static maps filled once in the static block.
 */
package com.sydatro.plug.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.HexUtils;
import com.sydatro.plug.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class CardChannel
{
	/**
	 * Shared channel, replaced whenever getInstance sees a different Tag object.
	 */
	private static CardChannel sInstance = null;
	/**
	 * Set on every getInstance call: true when a new channel was built for this tag, false when
	 * the cached one was returned.
	 */
	public static boolean isNewChannel = false;
	private Context context;

	/**
	 * Tag that sInstance was built for; compared by reference, not by UID.
	 */
	private static Tag cachedTag;
	private IsoDep isoDep;

	/**
	 * Returns the cached channel when the same Tag object is passed again, so an open connection
	 * is reused. IsoDep.get returns null for a tag without ISO-DEP support, and connect then
	 * reports error 10000.
	 */
	public static CardChannel getInstance(Tag tag, Context ctx)
	{
		if (sInstance == null || tag != cachedTag)
		{
			sInstance = new CardChannel(IsoDep.get(tag), ctx);
			cachedTag = tag;
			isNewChannel = true;
			LogUtils.info("cardChannel object is new.");
		}
		else
		{
			isNewChannel = false;
			LogUtils.info("cardChannel object is old.");
		}
		return sInstance;
	}

	/**
	 * Hex form of the tag ID bytes, read from the tag held by isoDep.
	 */
	public String getUid()
	{
		byte[] uid = isoDep.getTag().getId();
		return HexUtils.bytesToHex(uid);
	}

	private CardChannel(IsoDep dep, Context ctx)
	{
		this.isoDep = dep;
		this.context = ctx;
	}

	/**
	 * mode：0 支付，1 充值，2 读卡
	 */
	public void connect(int mode) throws CardException
	{
		if (isoDep != null)
		{
			try
			{
				// Connects only when not yet connected, so calling connect again on a reused
				// channel does nothing.
				if (!isoDep.isConnected())
				{
					isoDep.connect();
					// Both byte arrays are logged only for diagnosis and are not kept.
					if (null != isoDep.getHiLayerResponse())
					{
						LogUtils.error("mDep.getHiLayerResponse()", HexUtils.bytesToHex(isoDep.getHiLayerResponse()));
					}
					if (null != isoDep.getHistoricalBytes())
					{
						LogUtils.error("mDep.getHistoricalBytes()", HexUtils.bytesToHex(isoDep.getHistoricalBytes()));
					}
				}
				// Success, whether newly connected or already connected, leaves here; any caught
				// exception falls through to the mode-based CardException below.
				return;
			}
			catch (TagLostException e)
			{
				// A lost tag also clears the application's launchIntent so it is not acted on
				// again.
				if (TkbApplication.launchIntent != null)
				{
					TkbApplication.launchIntent = null;
				}
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// 连接失败时提示重新刷卡
			if (mode == 0)
			{
				// Every connect failure uses code 10002; only the message resource depends on
				// mode, with mode 1 and any unknown mode sharing the last one.
				throw new CardException("10002", context.getString(R.string.input_swiping_card_again_consume));
			}
			else if (mode == 2)
			{
				throw new CardException("10002", context.getString(R.string.gjk_input_swiping_card_reading));
			}
			else
			{
				throw new CardException("10002", context.getString(R.string.gjk_input_swiping_card_again));
			}
		}
		else
		{
			// No ISO-DEP support: clear launchIntent and report 10000, with the message always
			// built for mode 0.
			if (TkbApplication.launchIntent != null)
			{
				TkbApplication.launchIntent = null;
			}
			throw new CardException("10000", getErrorMessage("10000", 0));
		}
	}

	public boolean isConnected()
	{
		return isoDep != null && isoDep.isConnected();
	}

	public byte[] send(byte[] cmd, int mode) throws CardException
	{
		return sendAndCheck(cmd, true, mode);
	}

	/**
	 * 发送指令；checkStatus 为 true 时，状态字不是 9000 则抛出 CardException
	 **/
	public byte[] sendAndCheck(byte[] cmd, boolean checkStatus, int mode) throws CardException
	{
		LogUtils.debug("CardChannel", "SEND:" + HexUtils.bytesToHex(cmd));
		byte[] result = null;
		try
		{
			if (isoDep != null)
			{
				// Blocks until the card answers; the response keeps its trailing two status bytes.
				result = isoDep.transceive(cmd);
				LogUtils.debug("CardChannel", "RECV:" + HexUtils.bytesToHex(result));
			}
			else
			{
				// Missing isoDep is reported like a lost tag, as 6E81.
				throw new CardException("6E81", getErrorMessage("6E81", mode));
			}
		}
		catch (TagLostException e)
		{
			LogUtils.error("CardChannel", "TagLostException");
			e.printStackTrace();
			throw new CardException("6E81", getErrorMessage("6E81", mode));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new CardException("6E81", getErrorMessage("6E81", mode));
		}
		catch (IllegalStateException e)
		{
			// Here result stays null, so with checkStatus the status word is empty and a
			// CardException with an empty code follows; without checkStatus null is returned.
			e.printStackTrace();

		}
		// Example: a response ending in 6A 82 gives status 6A82, which is not 9000, so
		// CardException("6A82", message for 6A82) is thrown.
		if (checkStatus)
		{
			String status = getStatusWord(result);
			if (status == null || !status.equals("9000"))
			{

				// The thrown code is the raw status word, so callers can tell card errors apart by
				// code.
				throw new CardException(status, getErrorMessage(status, mode));
			}
		}
		return result;
	}

	public void close()
	{
		// Closing only a connected link avoids an IOException from an idle IsoDep.
		if (isoDep != null && isoDep.isConnected())
		{
			try
			{
				isoDep.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private String getStatusWord(byte[] data)
	{
		// Null response maps to an empty status, which never equals 9000 and matches no table key.
		if (data == null)
		{
			return "";
		}
		// The status word is the last two bytes in hex, e.g. a response of 01 02 90 00 gives 9000.
		String status = HexUtils.bytesToHexRange(data, data.length - 2, 2);
		return status;
	}

	@SuppressLint("DefaultLocale")
	public static String getErrorMessage(String status, int mode)
	{
		// Operation name put into messages; a mode other than 0, 1 or 2 keeps the generic word.
		String operate = "操作";
		if (mode == 0)
			operate = "支付";
		if (mode == 1)
			operate = "充值";
		if (mode == 2)
			operate = "读卡";
		String msg = null;
		// When a Bluetooth reader is connected, messages come from the Bluetooth table; otherwise
		// the phone NFC table.
		BluetoothFacade bluetoothTkbApi = BluetoothFacade.getInstance().getSingleton();
		if (bluetoothTkbApi != null && bluetoothTkbApi.isConnected())
		{
			// Status is upper-cased before lookup, so 6a82 and 6A82 find the same entry.
			msg = bluetoothErrorMessages.get(status.toUpperCase());
			if (null == msg)
			{
				// Unknown status returns a fixed placement hint at once, skipping the %s fill and
				// the final empty check.
				return "请勿移动卡片  并贴紧、贴稳于蓝牙读卡器";
			}
			else
			{
				// 将提示中的 %s 替换为操作名称
				int iCount = CommonUtils.countOccurrences(msg, "%s");
				// Every %s gets the same operation name; e.g. 6A86 with mode 1 gives 数据格式有误 暂不能充值,
				// and 61xx texts with two %s get the name twice.
				if (iCount > 0)
				{
					Object[] args = new Object[iCount];
					for (int i = 0; i < iCount; i++)
					{
						args[i] = operate;
					}
					msg = String.format(msg, args);
				}
			}
		}
		else
		{
			msg = phoneErrorMessages.get(status.toUpperCase());
			if (null == msg)
			{
				return "请勿移动卡片  并贴紧、贴稳于手机后盖";
			}
			else
			{
				// 将提示中的 %s 替换为操作名称
				int iCount = CommonUtils.countOccurrences(msg, "%s");
				if (iCount > 0)
				{
					Object[] args = new Object[iCount];
					for (int i = 0; i < iCount; i++)
					{
						args[i] = operate;
					}
					msg = String.format(msg, args);
				}
			}
		}
		// Reached only with a non-null table value, so this fallback applies just to an empty
		// stored text.
		if (TextUtils.isEmpty(msg))
		{
			msg = "该卡暂未支持，敬请期待" + status;
		}
		return msg;
	}

	/**
	 * Status-to-message tables filled in the static block and read by getErrorMessage; they are
	 * public and mutable, so other code can add or change entries.
	 */
	public static Map<String, String> phoneErrorMessages = new HashMap<String, String>();
	public static Map<String, String> bluetoothErrorMessages = new HashMap<String, String>();

	/**
	 * A later put for the same key replaces the earlier one, so each map keeps the second text
	 * given for 61xx. The Bluetooth table has no 10002 or 10003, so those codes get the Bluetooth
	 * default hint.
	 */
	static
	{
		// 手机 NFC 模式下的状态码提示
		phoneErrorMessages.put("61xx", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		phoneErrorMessages.put("6200", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6281", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6282", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6283", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6284", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6300", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("63Cx", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6400", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6581", "您的卡内存不足 暂不能%s");
		phoneErrorMessages.put("6700", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6882", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6981", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6982", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6983", "您的卡已被锁定 请联系发卡方解锁");
		phoneErrorMessages.put("6984", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6985", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6986", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6987", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6988", "您的卡安全认证没有通过 暂不能%s");
		phoneErrorMessages.put("698D", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6A80", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6A81", "您的卡暂不支持充值!");
		phoneErrorMessages.put("6A82", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6A83", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6A84", "您的卡内存不足 暂不能%s");
		phoneErrorMessages.put("6A86", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6A88", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6B00", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6Cxx", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6E00", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6F00", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("6F01", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		phoneErrorMessages.put("6D00", "数据格式有误 暂不能%s");
		phoneErrorMessages.put("9301", "您的卡余额不足");
		phoneErrorMessages.put("9302", "暂不支持该卡%s");
		phoneErrorMessages.put("9303", "您的卡已被锁定 请联系发卡方解锁");
		phoneErrorMessages.put("9401", "您的卡余额不足");
		phoneErrorMessages.put("9402", "您的卡已经失效 暂不能%s");
		phoneErrorMessages.put("9403", "您的卡安全认证没有通过 暂不能%s");
		phoneErrorMessages.put("9406", "您的卡安全认证没有通过 暂不能%s");
		phoneErrorMessages.put("6900", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6901", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		phoneErrorMessages.put("61xx", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6600", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6601", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6602", "请勿移动卡片  并贴紧手机后盖");
		phoneErrorMessages.put("6603", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6604", "您的卡因兼容问题 暂不能%s");
		phoneErrorMessages.put("6E81", "请勿移动卡片  并贴紧、贴稳于手机后盖");
		// 自定义错误码
		phoneErrorMessages.put("10000", "暂不支持该类卡");
		phoneErrorMessages.put("10001", "请输入联机账户密码");
		phoneErrorMessages.put("10002", "请勿移动卡片  并贴紧、贴稳于手机后盖");
		phoneErrorMessages.put("10003", "该卡暂时无法充值");

		// 蓝牙读卡器模式下的状态码提示
		bluetoothErrorMessages.put("61xx", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		bluetoothErrorMessages.put("6200", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6281", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6282", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6283", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6284", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6300", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("63Cx", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6400", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6581", "您的卡内存不足 暂不能%s");
		bluetoothErrorMessages.put("6700", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6882", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6981", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6982", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6983", "您的卡已被锁定 请联系发卡方解锁");
		bluetoothErrorMessages.put("6984", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6985", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6986", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6987", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6988", "您的卡安全认证没有通过 暂不能%s");
		bluetoothErrorMessages.put("698D", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6A80", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6A81", "您的卡暂不支持充值!");
		bluetoothErrorMessages.put("6A82", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6A83", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6A84", "您的卡内存不足 暂不能%s");
		bluetoothErrorMessages.put("6A86", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6A88", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6B00", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6Cxx", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6E00", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6F00", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("6F01", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		bluetoothErrorMessages.put("6D00", "数据格式有误 暂不能%s");
		bluetoothErrorMessages.put("9301", "您的卡余额不足");
		bluetoothErrorMessages.put("9302", "暂不支持该卡%s");
		bluetoothErrorMessages.put("9303", "您的卡已被锁定 请联系发卡方解锁");
		bluetoothErrorMessages.put("9401", "您的卡余额不足");
		bluetoothErrorMessages.put("9402", "您的卡已经失效 暂不能%s");
		bluetoothErrorMessages.put("9403", "您的卡安全认证没有通过 暂不能%s");
		bluetoothErrorMessages.put("9406", "您的卡安全认证没有通过 暂不能%s");
		bluetoothErrorMessages.put("6900", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6901", "咦! %s遇到点麻烦，正努力解决中 请确认%s是否成功");
		bluetoothErrorMessages.put("61xx", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6600", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6601", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6602", "请勿移动卡片  并贴紧蓝牙读卡器");
		bluetoothErrorMessages.put("6603", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6604", "您的卡因兼容问题 暂不能%s");
		bluetoothErrorMessages.put("6E81", "请勿移动卡片  并贴紧、贴稳于蓝牙读卡器");
		// 自定义错误码
		bluetoothErrorMessages.put("10000", "暂不支持该类卡");
		bluetoothErrorMessages.put("10001", "请输入联机账户密码");

	}

}
