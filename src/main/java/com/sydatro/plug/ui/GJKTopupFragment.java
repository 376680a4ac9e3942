/*
 * Shows a card's name, number and balance, lets the user pick a top-up amount, and places an order
 * before handing control to the next step of the hosting GJKTopupActivity. Card data arrives in
 * one of two ways: through the fragment arguments read in initViews, or through onInitData, which
 * reads the card over NFC (mode 1) or a connected Bluetooth reader (mode 0). Background reads and
 * read failures post codes 0 to 3 to uiHandler, which updates the views on the main thread. Once a
 * card is shown and CardConfig.hasPosId holds, loadAmountOptions fills the grid from saved
 * preferences, a network query or a fixed list. The checkbox gates the confirm button, and onClick
 * either creates an order or reuses a known sequence number before calling nextStep(2).
 */
package com.sydatro.plug.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanex.tkb.btjar.helper.BluetoothFacade;
import com.sydatro.plug.R;
import com.sydatro.plug.card.CardConfig;
import com.sydatro.plug.dao.UserPreference;
import com.sydatro.plug.exception.CardException;
import com.sydatro.plug.exception.TKBException;
import com.sydatro.plug.manager.GjkczManager;
import com.sydatro.plug.manager.OrderManager;
import com.sydatro.plug.model.GJCZOrderInfo;
import com.sydatro.plug.model.TradeInfo;
import com.sydatro.plug.model.TradeList;
import com.sydatro.plug.ui.base.TkbApplication;
import com.sydatro.plug.ui.dialog.TaskProgressDialog;
import com.sydatro.plug.ui.dialog.TaskProgressDialog.ProgressCallback;
import com.sydatro.plug.utils.CheckDigit;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class GJKTopupFragment extends BaseCardFragment2 implements View.OnClickListener {
	/**
	 * Preference store that supplies the "GJKStatus" flag, the login state, and the cached amount
	 * and name entries for each CSDM.
	 */
	UserPreference prefs; 
	/**
	 * Saved "GJKStatus" flag. When it is false and the user is logged in with network,
	 * checkGjkStatus queries past trades and may set it.
	 */
	boolean gjkStatus;
	/**
	 * Written by the background execute in checkGjkStatus and read afterwards in its onResult.
	 */
	List<TradeList> tradeLists;
	private GridView amountGrid;
	private GjkczManager tradeManager;
	/**
	 * Set only from the "EXTRA_SEQ_NO" argument or from a() on RESULT_OK. When it is non-empty,
	 * onClick skips order creation.
	 */
	private String seqNo;
	private Button confirmButton;
	private LinearLayout bottomLayout;
	private Handler uiHandler;
	private String cardNoFormat;
	private String balanceFormat;
	private String notTopupLabel;
	private String topupLabel;
	/**
	 * Filled by the background query in loadAmountOptions and consumed in its onResult.
	 */
	private List<String> cachedAmounts;
	/**
	 * Selected amount in hundredths, as computed by getSelectedAmount. It is kept in a field so
	 * that a() can forward it after the activity result returns.
	 */
	private int tradeAmount;
	private TextView cardNoView;
	private TextView chooseAmountLabel;
	private TextView balanceView;
	private TextView nameView;
	private TradeInfo tradeInfo;
	private TopupAmountAdapter amountAdapter; 
	private GJKTopupActivity topupActivity;
	private CheckBox seeTextCheckBox;
	/**
	 * Stays true until card info has been shown. It decides whether k() closes step 1 and which
	 * message a CardException posts.
	 */
	private boolean awaitingCard = true;
	/**
	 * Mirrors CardConfig.hasPosId for the current card. The checkbox listener enables confirm only
	 * when this is true.
	 */
	private boolean topupAllowed = true;
	@Override
	protected void onReset() {
	}
	@Override
	protected void onInitData(Bundle bundle, BluetoothFacade bluetoothFacade) {
		try {
			// Relies on initViews having already created tradeManager and uiHandler. A mode other
			// than 1 or 0 does nothing.
			readerMode = bundle.getInt("com.sollanex.tkb.EXTRA_DEV_LABLE", -1);
			if (readerMode == 1) {
				Tag tag = bundle.getParcelable("android.nfc.extra.TAG");
				// The NFC read updates the views directly in this method instead of going through
				// uiHandler.
				tradeInfo = tradeManager.readCardInfo(tag, 1);
				if (tradeInfo != null) {
					refreshCardInfo();
					if (CardConfig.hasPosId(tradeInfo)){
						loadAmountOptions();
					}
					awaitingCard = false;
				} else {
					// A null read posts code 0 with no text. Because tradeInfo is null, the
					// handler still shows the do-not-move-card prompt.
					Message message = Message.obtain();
					message.what = 0;
					uiHandler.sendMessage(message);
				}
			}else if (readerMode == 0) {
				if (bluetoothFacade != null  && bluetoothFacade.isConnected()){
					// Drops any pending code 0, then posts a fresh one so the prompt appears while
					// the blocking Bluetooth read runs. The result then posts 1 to show the card,
					// or 0.
					uiHandler.removeMessages(0);
					Message message = Message.obtain();
					message.what = 0;
					uiHandler.sendMessage(message);
					tradeInfo = tradeManager.readCardInfo(null, 2);
					if (tradeInfo != null) {
						Message resultMessage = Message.obtain();
						resultMessage.what = 1;
						uiHandler.sendMessage(resultMessage);
					} else {
						Message resultMessage = Message.obtain();
						resultMessage.what = 0;
						uiHandler.sendMessage(resultMessage);
					}
				}
			}
		} catch (CardException e) {
			 e.printStackTrace();
			// Error code "10000" posts code 3 with the exception text, which the handler shows in
			// place of the name while disabling confirm. It also clears launchIntent.
			if ("10000".equals(e.getErrorCode())){
				Message  message = new Message();
				message.obj = e.getMessage();
				message.what = 3;
				uiHandler.sendMessage(message);
				TkbApplication.launchIntent = null ;
			}else {
				// Before any card has been shown, this clears launchIntent and posts code 2, which
				// sends the activity back to step 0. After a card has been shown, it posts code 0
				// with the message instead.
				if (awaitingCard){
					if (TkbApplication.launchIntent != null) {
						TkbApplication.launchIntent = null;
				 	}
					Message  message = new Message();
					message.what = 2;
					uiHandler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what = 0;
					message.obj = e.getMessage();
					uiHandler.sendMessage(message);
				}
			}
		} catch (Exception e){
			  // Any other exception is only printed, so the views keep their current state.
			  e.printStackTrace();
		}
	}
	@Override
	protected void onCardReaderReady(BluetoothFacade bluetoothFacade) {
	}
	@Override
	protected void showBluetoothReading() {
		 
	}
	@Override
	protected void onTimeout() {}
	@Override
	protected void onCancelled() {}
	@Override
	protected void onConnectError() {}
	@Override
	protected void onTradeFinished() {
		c().finish();
	}
	@Override
	public void k() {
		
		// Outside debug mode, while no card has been shown yet, step 1 is closed before the base
		// handling runs.
		if (!TkbApplication.debugMode && awaitingCard){  
			topupActivity.closeStep(1);
		}
		super.k();
	}
	 
	@Override
	protected boolean isDebugMode() {
		return TkbApplication.debugMode;
	}
	/**
	 * 刷新卡片的基本信息
	 */
	void refreshCardInfo(){
		// Requires tradeInfo and its card15File to be non-null, since CSDM and YYXLH are read from
		// card15File.
		nameView.setText( tradeInfo.name);
		String cardNo ;
		// Falls back to the YYXLH field of card15File when cardNo is null.
		if (tradeInfo.cardNo != null){
			cardNo = tradeInfo.cardNo;
		}else{
			cardNo = tradeInfo.card15File.YYXLH;
		}
		cardNoView.setText(String.format(cardNoFormat,cardNo) );
		//城市代码为4500的卡，显示卡号后12位并追加校验位
		if (cardNo != null && "4500".equals(tradeInfo.card15File.CSDM)){
			if (cardNo.length() >= 12){
				String origCardno12 = cardNo.substring(cardNo.length()-12);
				cardNoView.setText(String.format(cardNoFormat,CheckDigit.appendCheckDigit(origCardno12)) );
			}
		}
		// The balance is stored in hundredths. For example, 2550 becomes 25.5 before formatAmount
		// runs.
		balanceView.setText(String.format(balanceFormat,CommonUtils.formatAmount( tradeInfo.tradeBeforeBalance / 100f)));
		// These lines restore the normal layout that handler codes 0 and 3 change: centred text,
		// orange colour and a hidden card number.
		cardNoView.setVisibility(View.VISIBLE);
		balanceView.setGravity(Gravity.LEFT);
		cardNoView.setGravity(Gravity.RIGHT);
		nameView.setGravity(Gravity.LEFT);
		balanceView.setTextColor(Color.BLACK);
		cardNoView.setTextColor(Color.BLACK);
		nameView.setTextColor(Color.BLACK);
		balanceView.setTextSize(24);
		nameView.setTextSize(14);
		//根据卡的状态，设置按钮的状态
		if (! CardConfig.hasPosId(tradeInfo)){
			confirmButton.setEnabled(false);
			confirmButton.setText(notTopupLabel);
			chooseAmountLabel.setVisibility(View.GONE);
			amountGrid.setVisibility(View.GONE);
			topupAllowed = false;
		}else{
			confirmButton.setEnabled(true);
			bottomLayout.setVisibility(View.VISIBLE);
			confirmButton.setText(topupLabel);
			chooseAmountLabel.setVisibility(View.VISIBLE);
			amountGrid.setVisibility(View.VISIBLE);
			topupAllowed = true;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_gjk_topup2;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void initViews() {
		prefs = new UserPreference(c());
		// The saved flag sets the checkbox's initial state.
		gjkStatus =  prefs.getBooleanData("GJKStatus", false);
		topupActivity = (GJKTopupActivity) c();
		cardNoFormat = a(R.string.gjk_label_cardno);
		balanceFormat = a(R.string.gjk_label_balance);
		notTopupLabel = a(R.string.gjk_label_not_topup);
		topupLabel = a(R.string.gjk_label_topup);
		tradeManager = new GjkczManager(c(),((GJKTopupActivity) c()).getBluetoothFacade());
		chooseAmountLabel = (TextView) findView(R.id.choose_amount);
		nameView = (TextView) findView(R.id.name);
		cardNoView = (TextView) findView(R.id.cardno);
		balanceView = (TextView) findView(R.id.balance);
		amountGrid = (GridView) findView(R.id.amounts);
		seeTextCheckBox = (CheckBox) findView(R.id.see_text);
		// setChecked runs before the listener is attached, so it does not reach the
		// still-unassigned confirmButton.
		seeTextCheckBox.setChecked(gjkStatus);
		// Checking the box re-enables confirm only if topupAllowed is true. Unchecking it always
		// disables confirm.
		seeTextCheckBox .setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					confirmButton.setEnabled(topupAllowed);
				}else {
					confirmButton.setEnabled(false);
				}
			}
		});
		// A tap moves the single selection to the tapped cell and redraws the grid.
		amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (amountAdapter != null) {
					amountAdapter.selectPosition(position);
					amountAdapter.notifyDataSetChanged();
				}
			}
		});
		confirmButton = (Button) findView(R.id.confirm_gjk_two);
		confirmButton.setOnClickListener(this);
		
		bottomLayout = (LinearLayout) findView(R.id.bottom);
		Bundle bundle = b();
		// If "EXTRA_DATA" holds card info, it is shown at once. If that info is null, finish is
		// called on c(). Otherwise, "EXTRA_SEQ_NO" is kept for onClick.
		if (bundle != null && bundle.containsKey("com.sollanex.tkb.EXTRA_DATA")) {
			tradeInfo = bundle.getParcelable("com.sollanex.tkb.EXTRA_DATA");
			if (tradeInfo != null){
				refreshCardInfo();
				//如果有POSID信息，加载充值金额选项
				if (CardConfig.hasPosId(tradeInfo)){
					loadAmountOptions();
				}
				awaitingCard = false;
			}else {
				c().finish();
			}
		} else if (bundle != null && bundle.containsKey("com.sollanex.tkb.EXTRA_SEQ_NO")) {
			seqNo = bundle.getString("com.sollanex.tkb.EXTRA_SEQ_NO");
		}
		
		// Created after the arguments are processed, so the refreshCardInfo call above does not
		// use it. Code 1 shows the card, 2 returns the activity to step 0, and 3 shows error text.
		// Any other code disables confirm and shows the prompt.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					refreshCardInfo();
					//如果有POSID信息，加载充值金额选项
					if (CardConfig.hasPosId(tradeInfo)){
						loadAmountOptions();
					}
					awaitingCard = false;
				} else if (msg.what == 2) {
					if (topupActivity != null){
						topupActivity.showStep(0);
					}
				} else if (msg.what == 3) {
					if (msg.obj!= null){
						nameView.setText(msg.obj.toString());
						nameView.setGravity(Gravity.CENTER);
						nameView.setTextColor(Color.parseColor("#fd710f"));
						balanceView.setText("");
						balanceView.setTextSize(14);
						nameView.setTextSize(24);
						cardNoView.setVisibility(View.GONE);
						confirmButton.setEnabled(false);
					}
				} else {
					confirmButton.setEnabled(false);
					// The prompt is shown when the message carries text. The check below repeats
					// it for a bare message received before any card was read.
					if (msg.obj != null){
						nameView.setText("请勿移动卡片");
						nameView.setGravity(Gravity.CENTER);
						balanceView.setGravity(Gravity.CENTER);
						balanceView.setTextSize(14);
						nameView.setTextSize(24);
						nameView.setTextColor(Color.parseColor("#fd710f"));
						if (readerMode == 1){
							balanceView.setText("并贴紧、贴稳于手机后盖");	
						}else{
							balanceView.setText("并贴紧、贴稳于蓝牙读卡器");	
						}
						cardNoView.setVisibility(View.GONE);
					}
					if (tradeInfo ==null){
						nameView.setText("请勿移动卡片");
						nameView.setGravity(Gravity.CENTER);
						balanceView.setGravity(Gravity.CENTER);
						balanceView.setTextSize(14);
						nameView.setTextSize(24);
						nameView.setTextColor(Color.parseColor("#fd710f"));
						if (readerMode == 1){
							balanceView.setText("并贴紧、贴稳于手机后盖");	
						}else{
							balanceView.setText("并贴紧、贴稳于蓝牙读卡器");	
						}
						cardNoView.setVisibility(View.GONE);
					}
				}
			}

		};
		checkGjkStatus();
	}
	
	private void checkGjkStatus(){
		
		boolean isLogin = prefs.isLogin();
        // Runs only with network available, a logged-in user, and the flag not yet set.
        if (CommonUtils.isNetworkAvailable(c()) && isLogin && !gjkStatus){
        	final OrderManager  orderManager = new OrderManager(c());
        	final TaskProgressDialog dlg = new TaskProgressDialog(c());
    		dlg.setCallback(new ProgressCallback() {
    			@Override
    			public void execute(TaskProgressDialog dialog) throws TKBException {
    				// Runs in the background dialog task. It queries trades with code "100231" and
    				// 0.
    				tradeLists = orderManager.queryTradeList("100231",0);
    			}
    			@Override
    			public void onCancel(TaskProgressDialog dialog) {}
    			@Override
    			public void onResult(TaskProgressDialog dialog, Throwable e) {
    				// The first SUCCESS trade saves the flag and checks the box. Through the
    				// listener, that enables confirm when topupAllowed is true.
    				if (tradeLists != null && tradeLists.size() > 0){
        				for (TradeList trade:tradeLists){
        					if (trade.tradeStatus == OrderManager.TradeStatus.SUCCESS){
        						prefs.saveBooleanData("GJKStatus", true);
        						seeTextCheckBox.setChecked(true);
        						break;
        					}
        				}
        			}
    			}
    		}).show();
        }
	}
	private int getSelectedAmount() {
		// Returns 0 when no adapter exists yet.
		int amount = 0;
		if (amountAdapter != null) {
			int position = amountAdapter.getSelectedPosition();
			// Converts the selected text to hundredths with rounding. For example, "100.00"
			// becomes 10000, and "0.1" times 100 (10.000000000000002) rounds to 10.
			amount = (int) Math.round(Double.parseDouble(amountAdapter.getItem(position)) * 100);
		}
		return amount;
	} 
	/**
	 * 加载充值的金额选项
	 */
	private void loadAmountOptions() {
		/**
		 * 加载充值金额，优先使用缓存到本地的金额选项数据
		 * 其次从网络下载，如果真的网络也没有得到数据，则采用静态数据50,100,150,200,250,300
		 * 
		 */
		List<String> list = getSavedAmounts();
		// The saved list is used only when the box is checked. Otherwise the network path runs,
		// even if a saved list exists.
		if (list != null && list.size() > 0 &&  seeTextCheckBox .isChecked()){
			confirmButton.setEnabled(true);
			amountGrid.setAdapter(amountAdapter = new TopupAmountAdapter(c(),
					list));
			nameView.setText( CardConfig.getCardName(tradeInfo));
		} else if (c() != null) {
			//从网络查询数据
			final TaskProgressDialog dlg = new TaskProgressDialog(c());
    		dlg.setMessage(a(R.string.common_msg_label_waitting));
    		dlg.setCallback(new ProgressCallback() {
    			@Override
    			public void execute(TaskProgressDialog dialog)  {
    				// Runs in the background. The result is picked up in onResult below.
    				cachedAmounts = tradeManager.queryAmountOptions(tradeInfo);
     
    			}

    			@Override
    			public void onCancel(TaskProgressDialog dialog) {}

    			@Override
    			public void onResult(TaskProgressDialog dialog, Throwable e) {
    				// On failure the user sees the error text, and the grid falls back to the
    				// default amounts.
    				if (e != null) {
    					ToastUtils.show(c(), e.getMessage());
    					confirmButton.setEnabled(true);
    					amountGrid.setAdapter(amountAdapter = new TopupAmountAdapter(c(),
    							getDefaultAmounts()));
    				} else {
    					// A null or empty reply also falls back to the default amounts.
    					if (cachedAmounts == null || cachedAmounts.size() == 0) {
    						//采用默认的金额数据
    						cachedAmounts = getDefaultAmounts();
    					}
    					confirmButton.setEnabled(true);
    					amountGrid.setAdapter(amountAdapter = new TopupAmountAdapter(
    							c(), cachedAmounts));
    				}
    				chooseAmountLabel.setVisibility(View.VISIBLE);
    				//卡片名称标注
    				nameView.setText(CardConfig.getCardName(tradeInfo));
    				// Copies the card name into tradeInfo so it travels in the bundle that onClick
    				// builds.
    				tradeInfo.name = CardConfig.getCardName(tradeInfo);
    				// The final enabled state follows the checkbox, overriding the
    				// setEnabled(true) calls above.
    				if (seeTextCheckBox .isChecked()) {
    					confirmButton.setEnabled(true);
    				}else{
    					confirmButton.setEnabled(false);
    				}
    			}
    		}).show();
		}
		
	}
	 
	/**
	 * 读取保存到本地配置里的金额选项
	 */
	public List<String> getSavedAmounts() {
		// Returns an empty list rather than null when nothing usable is stored.
		List<String> amounts = new ArrayList<String>();
		try {
			JSONArray jsonArray = null;
			// Both preference keys end with the card's CSDM. A stored name is also put into
			// CardConfig.cardNames under that CSDM.
			String amountsConfig = prefs.getStringData("GJKAmounts"+tradeInfo.card15File.CSDM, null);
			String gjkName = prefs.getStringData("GJKname"+tradeInfo.card15File.CSDM, null);
			if (!TextUtils.isEmpty(gjkName)){
				CardConfig.cardNames.put(tradeInfo.card15File.CSDM, gjkName);
			}
			// The stored JSON is expected to be an object whose key is this prefix plus CSDM,
			// mapping to an array of objects that carry "PAY_MONEY".
			String key = CommonUtils.getAmountKeyPrefix() + tradeInfo.card15File.CSDM;
			try {
				if (amountsConfig != null) {
					JSONObject jsonObject = new JSONObject(amountsConfig);
					jsonArray = jsonObject.getJSONArray(key);
				} 
			} catch (Exception e) {
				e.printStackTrace();
				jsonArray = null;
			}
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject obj = jsonArray.getJSONObject(index);
					// Entries without "PAY_MONEY" are skipped.
					if (obj.has("PAY_MONEY")) {
						amounts.add(obj.getString("PAY_MONEY"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return amounts;
	}

	/**
	 * 默认充值金额，当保存数据和联网查询都无法得到金额选项时，采用此数据。
	 */
	public List<String> getDefaultAmounts() {
		// A new list is built on each call, so each adapter gets its own copy.
		List<String> amounts = new ArrayList<String>();
		amounts.add("50");
		amounts.add("100");
		amounts.add("150");
		amounts.add("200");
		amounts.add("250");
		amounts.add("300");
		return amounts;
	}
	@Override
	public void onClick(View v) {
		// Without network, nothing else runs and only the toast is shown.
		if (CommonUtils.isNetworkAvailable(c())) {
			// The amount is read before the async task starts, so the task and a() both see the
			// same value.
			tradeAmount = getSelectedAmount();
			// With no known sequence number, an order is created first.
			if (TextUtils.isEmpty(seqNo)) {
				final TaskProgressDialog dlg = new TaskProgressDialog(c());
	    		dlg.setMessage(a(R.string.common_msg_label_waitting));
	    		dlg.setCallback(new ProgressCallback() {
	    			GJCZOrderInfo orderInfo;
	    			@Override
	    			public void execute(TaskProgressDialog dialog) throws TKBException {
	    				// If tradeInfo is null, orderInfo stays null and onResult shows the order
	    				// error toast.
	    				if (tradeInfo != null) {
	    					orderInfo = tradeManager.createOrder(
	    							OrderManager.BusiCode.GJKCZ,
	    							tradeAmount,
	    							tradeInfo.card15File.CSDM,
	    							tradeInfo.cardNo, 
	    							"" + tradeInfo.tradeBeforeBalance,
	    							tradeInfo);
	    				}
	    			}
	    			@Override
	    			public void onCancel(TaskProgressDialog dialog) {}
	    			@Override
	    			public void onResult(TaskProgressDialog dialog, Throwable e) {
	    				if (e != null) {
	    					ToastUtils.show(c(), e.getMessage());
	    				} else {
	    					if (orderInfo != null) {
	    						Bundle bundle = new Bundle();
	    						// The amount and sequence number are written into tradeInfo before
	    						// it is put into the bundle.
	    						tradeInfo.tradeAmount = tradeAmount;
	    						tradeInfo.seqNO = orderInfo.seqNo;
	    						bundle.putParcelable("com.sollanex.tkb.EXTRA_DATA", tradeInfo);
	    						// The payment, goods and timeout extras are added only when the
	    						// order returned them.
	    						if (orderInfo.PAY_PLUG_IN_INFO != null){
	    							bundle.putString("bankLists", orderInfo.PAY_PLUG_IN_INFO.toString());
	    						}
	    						if (orderInfo.GOODS_INFO != null){
	    							bundle.putString("goods", orderInfo.GOODS_INFO.toString());
	    						}
	    						if (orderInfo.TIME_OUT !=null){
	    							bundle.putString("com.sollanex.tkb.EXTRA_COUNT_DOWN", orderInfo.TIME_OUT);
	    						}
	    						// Disabled so the same screen cannot place a second order.
	    						confirmButton.setEnabled(false);
	    						((GJKTopupActivity) c()).nextStep(2, bundle);
	    					} else {
	    						ToastUtils.show(c(), a(R.string.gjk_label_place_an_order_error));
	    					}
	    				}
	    			}
	    		});
	    		dlg.show();
			} else {
				// With a sequence number already known, order creation is skipped and only the
				// number and amount are passed on.
				Bundle b = new Bundle();
				b.putString("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
				b.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT", tradeAmount);
				((GJKTopupActivity) c()).nextStep(2, b);
			}
		} else {
			ToastUtils.show(c(), "连接网络失败，请检查您的网络是否已经连接！");
		}
	}
	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		// Other result codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle = new Bundle();
			// The returned sequence number is also kept, so a later click skips order creation.
			seqNo = data.getStringExtra("com.sollanex.tkb.EXTRA_SEQ_NO");
			bundle.putString("com.sollanex.tkb.EXTRA_SEQ_NO", seqNo);
			bundle.putInt("com.sollanex.tkb.EXTRA_TRADE_AMOUNT", tradeAmount);
			bundle.putString("com.sollanex.tkb.EXTRA_ORDER_ID", data.getStringExtra("com.sollanex.tkb.EXTRA_ORDER_ID"));
			bundle.putString("com.sollanex.tkb.EXTRA_BANK_ID", data.getStringExtra("com.sollanex.tkb.EXTRA_BANK_ID"));
			bundle.putString("com.sollanex.tkb.EXTRA_CARD_NO", tradeInfo.cardNo);
			((GJKTopupActivity) c()).nextStep(3, bundle);
		}
	}

	@SuppressLint("UseSparseArrays")
	class TopupAmountAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater;
		Map<Integer, Boolean> selectionStates; 

		public TopupAmountAdapter(Context context, List<String> amounts) {
			super(context, R.layout.item_game_card_topup, amounts);
			selectionStates = new HashMap<Integer, Boolean>();
			inflater = LayoutInflater.from(context);
			// Preselects the first "100" or "100.00", otherwise position 0. For example, ["50",
			// "100.00", "150"] selects 1.
			int pos = 0;
			if (amounts != null){
				for (int index = 0 ;index < amounts.size() ; index++){
					if(amounts.get(index).equals("100") || amounts.get(index).equals("100.00")){
						pos = index;
						break;
					}
				}
			}
			// getCount already reflects the list passed to super, so every position gets a flag.
			selectPosition(pos);
		}

		public int getSelectedPosition() {
			// Returns the first checked index, or -1 when none is checked, for example with an
			// empty list.
			for (int index = 0; index < getCount(); index++) {
				if (isPositionChecked(index)) {
					return index;
				}
			}
			return -1;
		}

		public void selectPosition(int pos) {
			for (int index = 0; index < getCount(); index++) {
				// Clears every flag, then sets pos. pos is not range-checked.
				selectionStates.put(index, false);
			}
			selectionStates.put(pos, true);
		}

		/**
		 * 检测pos位置是否被选择状态
		 */
		public boolean isPositionChecked(int pos) {
			Boolean result = selectionStates.get(pos);
			// Positions absent from the map count as unchecked.
			return result == null ? false : result;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, and convertView is not reused.
			convertView = inflater
					.inflate(R.layout.item_game_card_topup, null);
			CheckedTextView textView = (CheckedTextView) convertView
					.findViewById(R.id.text);
			textView.setText(getItem(pos));
			textView.setChecked(isPositionChecked(pos));
			return convertView;
		}
	}
}
