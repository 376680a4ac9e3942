/*
 * Holds one selectable payment entry: an OrderManager.PluginType, an icon int and a display name.
 */
package com.sydatro.plug.model;

import com.sydatro.plug.manager.OrderManager;

public class BankInfo {

	public OrderManager.PluginType type;
	public int icon;
	public String name;

	public BankInfo(OrderManager.PluginType type, int icon, String name) {
		super();
		this.type = type;
		this.icon = icon;
		this.name = name;
	}


}
