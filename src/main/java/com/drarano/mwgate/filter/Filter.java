package com.drarano.mwgate.filter;

/**
 * 重发过滤器类型
 */
public enum Filter {
    // 用户自定义流水号
    CUSTID,
    // 手机号码+短信内容
    PHONE_CONTENT,
    // 手机号码发送次数
    PHONE
}
