/*
 * One entry of a personalised multi-send, with one mobile and its own content and serial number.
 * ValidateParamTool rejects an entry with more than one number or with empty content.
 */
package com.drarano.mwgate.common;

/**
 * 功能描述:个性化群发的单条信息
 */
public class MultiMt {
    // 手机号
    private String mobile = null;
    // 短信内容
    private String content = null;
    // 用户自定义流水号
    private String custid = null;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustid() {
        return custid;
    }

    public void setCustid(String custid) {
        this.custid = custid;
    }
}
