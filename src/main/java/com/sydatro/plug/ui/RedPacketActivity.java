/*
 * Lets the user pick one red packet from a JSON list passed in the "goods" extra, or choose none,
 * and returns the choice to the caller. initViews shows an empty state when the extra is exactly
 * "[]". Otherwise initGoods parses each object into a RedPacketItem, marks the one matching the
 * "id" extra, and binds RedPacketAdapter to the list. Every exit path sets the result code to the
 * caller's request code when that code is 100 or 101, and sets no result for other values. A
 * picked packet is accepted only if its amount does not exceed the "Amount" extra.
 */
package com.sydatro.plug.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatro.plug.R;
import com.sydatro.plug.utils.CommonUtils;
import com.sydatro.plug.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketActivity extends BaseActivity {

    //选中红包的id
    private int selectedId;

    //用于表示本activity所调用的activity，从而指定哪个activity的onActivityResult方法执行
    private int requestCode;

    //充值的金额
    private int amount;

    private LinearLayout buttonLayout;
    private ImageView defaultImage;

    private ListView listView;

    //不使用红包的按钮
    private Button confirmButton;

    //服务器端传来的红包转化成的JSONArray对象
    private JSONArray goodsArray;

    //用于存放客户端显示的红包组成的数组
    private List<RedPacketItem> items = new ArrayList<>();

    //用于显示“没有可用红包”
    private View failureLayout;

    private TextView failureText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_red_packet_toolbar;
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_red_toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.activty_red_bar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requestCode == 100){
                    setResult(100, null);
                } else if (requestCode == 101){
                    setResult(101, null);
                }
                RedPacketActivity.this.finish();
            }
        });
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        initToolbar();
        buttonLayout = (LinearLayout) findViewById(R.id.linearlayout_button);
        listView = (ListView) findViewById(R.id.red_packet_list);
        failureLayout = findViewById(R.id.red_failure);
        defaultImage = (ImageView) findViewById(R.id.image_default);
        failureText = (TextView) findViewById(R.id.failure_text);

        //若没有红包可用时显示，有红包时不显示
        if (getIntent().getStringExtra("goods").equals("[]")) {
            // This branch is taken only for the exact text "[]". An empty array written any other
            // way goes to initGoods, which finishes when no items result.
            buttonLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            defaultImage.setBackgroundResource(R.mipmap.no_coupons);
            failureLayout.setVisibility(View.VISIBLE);
            failureText.setText("您暂无可使用红包");
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            initGoods();
        }
    }

    /**
     * 初始化红包列表等
     */
    private void initGoods()  {
        confirmButton = (Button) findViewById(R.id.btn);

        Intent intent = getIntent();
        // Defaults are id -1 (nothing preselected), Amount 0 and request code -1 (no result set).
        // With Amount 0, every packet with a positive amount is rejected unless it is the
        // preselected one.
        selectedId = intent.getIntExtra("id", -1);
        amount = intent.getIntExtra("Amount", 0);
        requestCode = intent.getIntExtra(CommonUtils.EXTRA_REQUEST_CODE, -1);

        try {
            goodsArray = new JSONArray(intent.getStringExtra("goods"));
            // finish() does not stop this method, so parsing and the items check below still run.
            if (goodsArray == null || goodsArray.length() == 0)
                finish();
            for(int index = 0; index < goodsArray.length(); index++){
                JSONObject object = goodsArray.getJSONObject(index);
                RedPacketItem item = new RedPacketItem();
                //获取数据
                if (object.has("GOODS_ID")){
                    // Every key is optional, and a missing one leaves the field at its default of
                    // 0 or null. Numeric values arrive as strings and are parsed with
                    // Integer.parseInt.
                    item.id = Integer.parseInt(object.getString("GOODS_ID"));
                }
                if (object.has("GOODS_NAME")){
                    item.name = object.getString("GOODS_NAME");
                }
                if (object.has("GOODS_AMOUNT")){
                    item.amount = Integer.parseInt(object.getString("GOODS_AMOUNT"));
                }
                if (object.has("END_DATE")){
                    item.endDate = object.getString("END_DATE");
                }
                if (object.has("VOUCHER_USED_MONEY")){
                    item.usedMoney = object.getString("VOUCHER_USED_MONEY");
                }

                item.imageRes = R.mipmap.choose_true;
                // Marks the packet the caller preselected.
                if (item.id == selectedId) {
                    item.selected = true;
                } else {
                    item.selected = false;
                }
                items.add(item);
            }
        } catch (JSONException e) {
            // A malformed element ends the loop; items parsed before it are kept and shown.
            e.printStackTrace();
        }

        if (items.size() > 0) {
            listView.setAdapter(new RedPacketAdapter(RedPacketActivity.this, R.layout.activity_red_packet_item, items));
        } else {
            // With no parsed items the caller gets a result without an intent, and the screen
            // closes.
            if (requestCode == 100){
                setResult(100, null);
            } else if (requestCode == 101){
                setResult(101, null);
            }
            finish();
        }

        //当点击listview中的红包时
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RedPacketActivity.RedPacketItem selectedItem = (RedPacketActivity.RedPacketItem) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                // Tapping the already-selected packet returns an intent with no extras. Any other
                // packet must fit the amount: with Amount 3000, a 5000 packet shows a toast and
                // the screen stays open, while a 3000 packet is returned with its id, name and
                // amount.
                if (selectedItem.id != selectedId) {
                    if (amount < selectedItem.amount) {
                        ToastUtils.show(RedPacketActivity.this, "请选择正确的红包");
                        return;
                    }

                    intent.putExtra("id", selectedItem.id);
                    intent.putExtra("text", selectedItem.name);
                    intent.putExtra("amount", selectedItem.amount);
                }

                if (requestCode == 100){
                    setResult(100, intent);
                } else if (requestCode == 101){
                    setResult(101, intent);
                }
                finish();
            }
        });

        //当点击“不使用红包”时
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Returns id -1 for the no-packet choice, the same value used for "no selection"
                // when reading the extras.
                intent.putExtra("id", -1);

                if (requestCode == 100){
                    setResult(100, intent);
                } else if (requestCode == 101){
                    setResult(101, intent);
                }
                finish();
            }
        });
    }

    @Override
    protected boolean shouldShowBack() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; held-key repeats fall through to super. As with
        // the toolbar icon, the result carries no intent.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (requestCode == 100){
                setResult(100, null);
            } else if (requestCode == 101){
                setResult(101, null);
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds RedPacketItem rows with a view holder. A row is inflated only when no recycled view is
     * given, and its widgets are cached in the view's tag.
     */
    class RedPacketAdapter extends BaseAdapter {
        private List<RedPacketActivity.RedPacketItem> items;
        private int layoutRes;
        private LayoutInflater inflater ;


        public RedPacketAdapter(Context context, int layoutRes, List<RedPacketActivity.RedPacketItem> items){
            this.layoutRes = layoutRes;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not packet ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RedPacketActivity.RedPacketAdapter.ViewHolder holder = null;
            if (convertView == null) {
                holder = new RedPacketActivity.RedPacketAdapter.ViewHolder();
                convertView = inflater.inflate(this.layoutRes, null);
                holder.imageView = (ImageView)convertView.findViewById(R.id.red_coupons_image);
                holder.amountView = (TextView)convertView.findViewById(R.id.red_packet_amount);
                holder.nameView = (TextView)convertView.findViewById(R.id.red_packet_name);
                holder.typeView = (TextView) convertView.findViewById(R.id.red_packet_type);
                holder.timeoutView = (TextView) convertView.findViewById(R.id.red_packet_timeout);
                holder.conditionView = (TextView) convertView.findViewById(R.id.red_use_conditions);
                convertView.setTag(holder);
            } else {
                holder = (RedPacketActivity.RedPacketAdapter.ViewHolder)convertView.getTag();
            }

            RedPacketItem item = this.getItemAt(position);
            //设置图片
            if(item.name.contains("优惠")){
                holder.imageView.setBackgroundResource(R.mipmap.wallet_ticket_class1);
            } else {
                holder.imageView.setBackgroundResource(R.mipmap.wallat_red_pricebg);
            }
            // Amounts are in hundredths: 1250 shows as 12.5 and 500 as 5.0, since float-to-string
            // keeps at least one decimal.
            holder.amountView.setText("" + item.amount / 100f);
            holder.nameView.setText(item.name);
            //设置红包类型
            if (item.amount < 5000){
                holder.typeView.setText(getString(R.string.label_red_packet_type1));
            }else{
                holder.typeView.setText(getString(R.string.label_red_packet_type2));
            }
            //设置时间
            holder.timeoutView.setText(String.format(getString(R.string.label_red_packet_timeout), item.endDate));

            // Cleared first so that a recycled row does not keep the previous packet's condition.
            holder.conditionView.setText("");
            if (!TextUtils.isEmpty(item.usedMoney)) {
                try {
                    // usedMoney is also in hundredths: "10000" gives 100.0 and the text 满100.0元使用.
                    // Zero or a negative value shows nothing, and unparsable text is logged and
                    // also shows nothing.
                    float used = Float.parseFloat(item.usedMoney) / 100f;
                    if (used > 0)
                        holder.conditionView.setText("满" + used + "元使用");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }

        class ViewHolder
        {
            ImageView imageView;
            TextView amountView;
            TextView nameView;
            TextView typeView;
            TextView timeoutView;
            TextView conditionView;
        }

        public RedPacketActivity.RedPacketItem getItemAt(int positon){
            return items.get(positon);
        }

    }

    /**
     * One parsed packet; amount and usedMoney are both in hundredths.
     */
    class RedPacketItem{
        public int id;
        public String name;
        public int amount;
        public int imageRes;
        public boolean selected;
        public String endDate;
        public String usedMoney;
    }
}
