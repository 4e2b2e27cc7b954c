/*
 * Lists the gateway API operations. Each value pairs the method name used on the wire, returned by
 * getName (for example "batch_send"), with a readable description returned by getDesc.
 */
package com.drarano.mwgate.common;

public enum MethodNameEnum {

	SINGLE_SEND("single_send", "单条发送接口single_send"), BATCH_SEND("batch_send",
			"相同内容群发接口batch_send"), MULTI_SEND("multi_send",
			"个性化群发接口multi_send"), SEND_MIXED("send_mixed",
			"个性化群发接口send_mixed"), SEND_TEMPLATE("send_template",
			"模板发送接口send_template"), GET_MO("get_mo", "获取上行接口get_mo"), GET_RPT(
			"get_rpt", "获取状态报告接口get_rpt"), GET_BALANCE("get_balance",
			"查询余额接口get_balance");

	private String name;
	private String desc;

	private MethodNameEnum(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

}
