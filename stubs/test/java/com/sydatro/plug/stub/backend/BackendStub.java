/*
 * Stand-in for the backend server that nio.RequestBuilder / nio.NIOConnection talk to (assets/config.json
 * IP and port): a MINA server with ObjectSerializationCodecFactory, one Java-serialized JSON String per
 * request and reply. A request is RequestBuilder's header (REQ_CODE, USERNAME, the fields the managers put
 * with putHeader) with its DATA object; a field is looked up in the header, then in DATA. The reply is
 * {"RESP_CODE":"0","RESP_DES":..,"DATA":{..}}, or RESP_CODE "1" (refused) / "9" (malformed) with the
 * reason in RESP_DES. Orders live in memory and every answer comes from them; Mac holds the load key.
 * Order states (TRADE_STATUS): WAIT 14 -(1004 red packet | payNotify)-> PAID 12 -(1101)-> LOADING 10
 * -(1102 with TAC)-> LOADED 0, -(1102 without TAC)-> LOAD_FAILED 20 -(1101)-> LOADING;
 * WAIT -(1005 | time out)-> CANCELLED 13; PAID, LOAD_FAILED -(1104)-> REFUNDED 17.
 */
package com.sydatro.plug.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BackendStub extends IoHandlerAdapter {
    public enum State {
        WAIT(14), PAID(12), LOADING(10), LOADED(0), LOAD_FAILED(20), CANCELLED(13), REFUNDED(17);
        /** the OrderManager.TradeStatus code sent as TRADE_STATUS */
        public final int code;

        State(int code) {
            this.code = code;
        }
    }

    public static class RedPacket {
        public final int id;
        public final String name;
        public final int amount;
        public final int minAmount;
        public final String endDate;
        public boolean used;

        /** amounts in fen; minAmount: the order amount from which it may be used; endDate yyyy-MM-dd */
        public RedPacket(int id, String name, int amount, int minAmount, String endDate) {
            this.id = id;
            this.name = name;
            this.amount = amount;
            this.minAmount = minAmount;
            this.endDate = endDate;
        }
    }

    public static class Order {
        public String seqNo, user, name, cardNo, cityCode, cardPrintNo, posId, merCode, bankNo, orderId,
                payWay, flowId, txnDate, txnTime, tac, tacFlag, sequenceId, apduResults;
        public int busiCode, amount, goodsId, loads, balanceBefore, balanceAfter;
        public long created, expires;
        public State state = State.WAIT;
    }

    /** pay plug-ins offered in PAY_PLUG_IN_INFO: bank id -> name */
    public final Map<Integer, String> payPlugIns = new LinkedHashMap<>(Map.of(1006, "微信支付"));
    /** CITY_CODE -> card name sent in CARD_NAME */
    public final Map<String, String> cardNames = new HashMap<>();
    /** top-up options in yuan (AMOUNT_INFO) */
    public final List<String> amounts = new ArrayList<>(List.of("10", "20", "30", "50", "100"));
    public final List<RedPacket> redPackets = new ArrayList<>();
    public int timeoutSeconds = 900;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create(); // drops null fields
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
    private int serial;

    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub();
        stub.acceptor.setReuseAddress(true);
        stub.acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
        stub.acceptor.setHandler(stub);
        stub.acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        return stub;
    }

    /** The port it listens on (start(0) takes a free one). */
    public int port() {
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
    }

    public synchronized Order order(String seqNo) {
        Order o = orders.get(seqNo);
        if (o != null) {
            expire(o);
        }
        return o;
    }

    /** all orders, oldest first */
    public synchronized List<Order> orders() {
        orders.values().forEach(this::expire);
        return new ArrayList<>(orders.values());
    }

    /** the pay platform's notice that an order was paid through its bank (WeChat's notify_url) */
    public synchronized void payNotify(String seqNo) {
        Order o = find(null, seqNo);
        expect(o, State.WAIT);
        paid(o, payPlugIns.getOrDefault(o.bankNo == null ? 0 : Integer.parseInt(o.bankNo), "微信支付"));
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        session.write(answer(String.valueOf(message)));
    }

    synchronized String answer(String text) {
        JsonObject reply = new JsonObject();
        try {
            JsonObject req = JsonParser.parseString(text).getAsJsonObject();
            reply.add("DATA", handle(num(req, "REQ_CODE"), req));
            reply.addProperty("RESP_CODE", "0");
            reply.addProperty("RESP_DES", "成功");
        } catch (Fail e) {
            reply.addProperty("RESP_CODE", "1");
            reply.addProperty("RESP_DES", e.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("RESP_CODE", "9");
            reply.addProperty("RESP_DES", "请求数据错误: " + e.getMessage());
        }
        return GSON.toJson(reply);
    }

    private JsonObject handle(int code, JsonObject req) {
        JsonObject d = new JsonObject();
        Order o;
        switch (code) {
            case 1500:
                return create(req);
            case 4446:
                String city = need(req, "CITY_CODE");
                JsonArray options = new JsonArray();
                for (String m : amounts) {
                    JsonObject item = new JsonObject();
                    item.addProperty("PAY_MONEY", m);
                    options.add(item);
                }
                d.add("AMOUNT_INFO", options);
                d.addProperty("CARD_NAME", city + ":" + cardNames.getOrDefault(city, "公交卡"));
                return d;
            case 1000:
                return list(req);
            case 1001:
                return detail(find(req, need(req, "SEQ_NO", "seqNo")));
            case 1004:
                o = find(req, need(req, "SEQ_NO", "seqNo"));
                expect(o, State.WAIT);
                if (num(req, "txmamt") != o.amount) {
                    throw new Fail("支付金额与订单不符");
                }
                RedPacket p = packet(o, req);
                if (p == null || p.amount < o.amount) {
                    throw new Fail("红包不足以支付订单");
                }
                p.used = true;
                o.goodsId = p.id;
                paid(o, "红包");
                return d;
            case 1005:
                o = find(req, need(req, "SEQ_NO", "seqNo"));
                expect(o, State.WAIT);
                o.state = State.CANCELLED;
                return d;
            case 1104:
                o = find(req, need(req, "SEQ_NO", "seqNo"));
                expect(o, State.PAID, State.LOAD_FAILED);
                for (RedPacket r : redPackets) {
                    r.used &= !(r.id == o.goodsId && "红包".equals(o.payWay));
                }
                o.state = State.REFUNDED;
                return d;
            case 1103:
                o = find(req, need(req, "seqNo", "SEQ_NO"));
                d.addProperty("PAY_FLAG", Arrays.asList(State.PAID, State.LOADING, State.LOADED, State.LOAD_FAILED)
                        .contains(o.state) ? "0" : "1");
                return d;
            case 8203:
                return bankOrder(req);
            case 1101:
                return authorizeLoad(req);
            case 1102:
                o = byFlow(req);
                expect(o, State.LOADING);
                sameCard(o, req);
                o.tac = str(req, "TAC", "tac");
                o.tacFlag = str(req, "TAC_FLAG");
                if (o.tac != null) {
                    o.balanceAfter = num(req, "AFTER_BALANCE");
                    o.state = State.LOADED;
                } else {
                    o.state = State.LOAD_FAILED;
                }
                return d;
            case 1111:
            case 1112:
                o = find(req, need(req, "SEQ_NO", "ORDER_ID"));
                expect(o, State.PAID, State.LOADING, State.LOAD_FAILED, State.LOADED);
                sameCard(o, req);
                d.addProperty("APDU", "0082000008" + Mac.auth(need(req, "RANDOM")));
                return d;
            case 1120:
                o = byFlow(req);
                expect(o, State.LOADING, State.LOADED, State.LOAD_FAILED);
                String sequenceId = str(req, "sequenceId");
                JsonArray apdus = new JsonArray();
                if (sequenceId == null) {
                    o.sequenceId = o.flowId + "S";
                    o.apduResults = null;
                    apdus.add("805C000204");
                } else if (sequenceId.equals(o.sequenceId)) {
                    o.apduResults = str(req, "APDUS");
                } else {
                    throw new Fail("sequenceId不符: " + sequenceId);
                }
                d.addProperty("sequenceId", o.sequenceId);
                d.add("APDUS", apdus);
                return d;
            default:
                throw new Fail("不支持的请求: " + code);
        }
    }

    private JsonObject create(JsonObject req) {
        Order o = new Order();
        o.amount = num(req, "PAY_MONEY");
        if (o.amount <= 0) {
            throw new Fail("充值金额无效: " + o.amount);
        }
        o.cardNo = need(req, "CARD_NO");
        o.cityCode = need(req, "CITY_CODE");
        o.busiCode = num(req, "BUSI_CODE");
        o.user = str(req, "USERNAME");
        o.name = str(req, "NAME");
        o.cardPrintNo = str(req, "CARD_PRINT_NO");
        o.posId = str(req, "posid");
        o.merCode = str(req, "MER_CODE");
        o.created = System.currentTimeMillis();
        o.expires = o.created + timeoutSeconds * 1000L;
        o.seqNo = time("yyyyMMddHHmmss", o.created) + String.format("%04d", ++serial);
        orders.put(o.seqNo, o);
        JsonObject d = new JsonObject();
        d.addProperty("seqNo", o.seqNo);
        d.addProperty("pos_id", o.posId);
        d.addProperty("TIME_OUT", String.valueOf(timeoutSeconds));
        d.add("PAY_PLUG_IN_INFO", plugIns());
        d.add("GOODS_INFO", goods(o));
        return d;
    }

    private JsonObject list(JsonObject req) {
        String user = str(req, "USERNAME");
        String param = str(req, "QUERY_PARAM");
        String batch = str(req, "BATCH");
        int from = (batch == null ? 0 : Integer.parseInt(batch)) * 10;
        List<Order> hits = new ArrayList<>();
        for (Order o : orders()) {
            if (Objects.equals(user, o.user) && (param == null || param.equals(o.cardNo)
                    || param.equals(String.valueOf(o.busiCode)))) {
                hits.add(0, o);
            }
        }
        JsonArray list = new JsonArray();
        for (Order o : hits.subList(Math.min(from, hits.size()), Math.min(from + 10, hits.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("SEQ_NO", o.seqNo);
            item.addProperty("TRADE_STATUS", o.state.code);
            item.addProperty("TRADE_DATETIME", time("yyyy-MM-dd HH:mm:ss", o.created));
            item.addProperty("BUSI_CODE", o.busiCode);
            item.addProperty("TRADE_AMOUNT", o.amount);
            list.add(item);
        }
        JsonObject d = new JsonObject();
        d.add("QUERY_LIST", list);
        return d;
    }

    private JsonObject detail(Order o) {
        JsonObject d = new JsonObject();
        d.addProperty("SEQ_NO", o.seqNo);
        d.addProperty("BUSI_CODE", o.busiCode);
        d.addProperty("TRADE_STATUS", o.state.code);
        d.addProperty("AMOUNT", o.amount);
        d.addProperty("SALE_AMOUNT", o.amount);
        d.addProperty("SERVICE_NAME", o.name);
        d.addProperty("CARD_NO", o.cardNo);
        d.addProperty("CITY_CODE", o.cityCode);
        d.addProperty("CARD_PRINT_NO", o.cardPrintNo);
        long left = o.state == State.WAIT ? (o.expires - System.currentTimeMillis()) / 1000 : 0;
        d.addProperty("TIME_OUT", String.valueOf(left));
        d.addProperty("PAY_TIME_OUT", String.valueOf(left));
        d.addProperty("TXNDATE", o.txnDate);
        d.addProperty("TXNTIME", o.txnTime);
        d.add("PAY_PLUG_IN_INFO", plugIns());
        d.add("GOODS_INFO", goods(o));
        d.addProperty("BONUS_USE", o.goodsId > 0 ? "0" : "1");
        d.addProperty("BANK_NO", o.bankNo);
        JsonObject normal = new JsonObject();
        normal.addProperty("01@订单号", o.seqNo);
        normal.addProperty("02@卡号", o.cardNo);
        normal.addProperty("03@充值金额", yuan(o.amount));
        normal.addProperty("04@下单时间", time("yyyy-MM-dd HH:mm:ss", o.created));
        normal.addProperty("05@支付方式", o.payWay);
        JsonObject special = new JsonObject();
        if (o.state == State.LOADED) {
            special.addProperty("01@充值前余额", yuan(o.balanceBefore));
            special.addProperty("02@充值后余额", yuan(o.balanceAfter));
            special.addProperty("03@充值时间", o.txnDate + o.txnTime);
        }
        d.add("NORMAL_TRADE_INFO", normal);
        d.add("SPECIAL_TRADE_INFO", special);
        return d;
    }

    private JsonObject bankOrder(JsonObject req) {
        Order o = find(req, need(req, "seqNo", "SEQ_NO"));
        expect(o, State.WAIT);
        int bank = num(req, "BANK_NO", "bankId");
        if (!payPlugIns.containsKey(bank)) {
            throw new Fail("不支持的支付方式: " + bank);
        }
        RedPacket p = packet(o, req);
        o.bankNo = String.valueOf(bank);
        o.goodsId = p == null ? 0 : p.id;
        o.orderId = o.merCode + "-" + o.seqNo + "-" + bank;
        JsonObject d = new JsonObject();
        d.addProperty("merId", o.merCode);
        d.addProperty("orderAmount", o.amount - (p == null ? 0 : p.amount));
        d.addProperty("orderCurrency", "156");
        d.addProperty("orderDescription", o.name);
        d.addProperty("goodsId", String.valueOf(o.goodsId));
        d.addProperty("orderId", o.orderId);
        d.addProperty("payTime", time("yyyyMMddHHmmss", System.currentTimeMillis()));
        return d;
    }

    private JsonObject authorizeLoad(JsonObject req) {
        Order o = find(req, need(req, "SEQ_NO", "ORDER_ID"));
        expect(o, State.PAID, State.LOADING, State.LOAD_FAILED);
        sameCard(o, req);
        int amount = num(req, "txmamt");
        if (amount != o.amount) {
            throw new Fail("充值金额与订单不符");
        }
        String prn = need(req, "random"), counter = need(req, "cardcnt"), pos = need(req, "posid");
        int before = num(req, "befamt");
        if (!Mac.mac1(prn, counter, before, amount, pos).equalsIgnoreCase(need(req, "mac1", "MAC1"))) {
            throw new Fail("MAC1校验失败");
        }
        long now = System.currentTimeMillis();
        o.txnDate = time("yyyyMMdd", now);
        o.txnTime = time("HHmmss", now);
        o.flowId = o.seqNo + String.format("%02d", ++o.loads);
        o.balanceBefore = before;
        o.state = State.LOADING;
        JsonObject d = new JsonObject();
        d.addProperty("PAY_FLOW_ID", o.flowId);
        d.addProperty("MAC2", Mac.mac2(prn, counter, amount, pos, o.txnDate, o.txnTime));
        d.addProperty("TXNDATE", o.txnDate);
        d.addProperty("TXNTIME", o.txnTime);
        return d;
    }

    private void paid(Order o, String way) {
        o.payWay = way;
        o.state = State.PAID;
    }

    private JsonArray plugIns() {
        JsonArray a = new JsonArray();
        payPlugIns.forEach((id, name) -> {
            JsonObject item = new JsonObject();
            item.addProperty("PLUG_IN_ID", String.valueOf(id));
            item.addProperty("PLUG_IN_NAME", name);
            a.add(item);
        });
        return a;
    }

    /** the red packets the order may use: unused, not expired, amount <= order amount >= minAmount */
    private JsonArray goods(Order o) {
        JsonArray a = new JsonArray();
        for (RedPacket p : redPackets) {
            if (usable(p, o)) {
                JsonObject item = new JsonObject();
                item.addProperty("GOODS_ID", String.valueOf(p.id));
                item.addProperty("GOODS_NAME", p.name);
                item.addProperty("GOODS_AMOUNT", String.valueOf(p.amount));
                item.addProperty("END_DATE", p.endDate);
                item.addProperty("VOUCHER_USED_MONEY", String.valueOf(p.minAmount));
                a.add(item);
            }
        }
        return a;
    }

    private boolean usable(RedPacket p, Order o) {
        return !p.used && p.amount <= o.amount && o.amount >= p.minAmount
                && p.endDate.compareTo(time("yyyy-MM-dd", System.currentTimeMillis())) >= 0;
    }

    /** the red packet named by GOODS_ID, null for none (absent or 0) */
    private RedPacket packet(Order o, JsonObject req) {
        String id = str(req, "GOODS_ID");
        if (id == null || id.equals("0")) {
            return null;
        }
        return redPackets.stream().filter(p -> String.valueOf(p.id).equals(id) && usable(p, o)).findFirst()
                .orElseThrow(() -> new Fail("红包不可用: " + id));
    }

    private Order find(JsonObject req, String seqNo) {
        Order o = orders.get(seqNo);
        if (o == null) {
            throw new Fail("订单不存在: " + seqNo);
        }
        if (req != null && !Objects.equals(o.user, str(req, "USERNAME"))) {
            throw new Fail("订单不属于当前用户: " + seqNo);
        }
        expire(o);
        return o;
    }

    private Order byFlow(JsonObject req) {
        String flow = need(req, "PAY_FLOW_ID");
        for (Order o : orders.values()) {
            if (flow.equals(o.flowId)) {
                return find(req, o.seqNo);
            }
        }
        throw new Fail("充值流水不存在: " + flow);
    }

    private void expire(Order o) {
        if (o.state == State.WAIT && System.currentTimeMillis() > o.expires) {
            o.state = State.CANCELLED;
        }
    }

    private static void expect(Order o, State... states) {
        if (!Arrays.asList(states).contains(o.state)) {
            throw new Fail("订单状态不允许此操作: " + o.seqNo + " " + o.state);
        }
    }

    private static void sameCard(Order o, JsonObject req) {
        if (!o.cardNo.equals(need(req, "CARD_NO", "cardno"))) {
            throw new Fail("卡号与订单不符");
        }
    }

    /** a field from the header, else from DATA; absent, null and "" read as null */
    private static String str(JsonObject req, String... keys) {
        JsonElement data = req.get("DATA");
        for (String key : keys) {
            for (JsonElement e : new JsonElement[] {req.get(key),
                    data != null && data.isJsonObject() ? data.getAsJsonObject().get(key) : null}) {
                if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
                    return e.getAsString();
                }
            }
        }
        return null;
    }

    private static String need(JsonObject req, String... keys) {
        String value = str(req, keys);
        if (value == null) {
            throw new Fail("缺少字段: " + keys[0]);
        }
        return value;
    }

    private static int num(JsonObject req, String... keys) {
        String value = need(req, keys);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail("字段格式错误: " + keys[0] + "=" + value);
        }
    }

    private static String time(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static String yuan(int fen) {
        return String.format("%.2f元", fen / 100.0);
    }

    private static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }
}
