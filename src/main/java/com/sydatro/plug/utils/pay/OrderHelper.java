package com.sydatro.plug.utils.pay;

/**
 * 支付订单工具（调用方只创建实例，未使用其成员）
 */
public class OrderHelper {
}
