/*
 * Mutable key/value pair whose toString gives key=value, printing null for unset fields.
 */
package com.sydatro.plug.model;

/**
 * 配置项：键（城市代码）与值
 */
public class ConfigObject {
	public String key;
	public String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
