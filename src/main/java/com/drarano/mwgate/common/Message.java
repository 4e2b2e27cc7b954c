/*
 * Plain data holder for one send or query request. It carries the userid, password,
 * comma-separated mobiles, content, timestamp, custom serial number, batch id, personalised
 * multi-send JSON and the maximum count to fetch. Every field starts as null, and
 * ValidateParamTool overwrites the timestamp before a send.
 */
package com.drarano.mwgate.common;

/**
 * 功能描述:短信实体，每个字段通过get方法作为请求参数发送，值为null的字段不发送
 */
public class Message {
    // 用户ID
    private String userid = null;
    // 加密后的密码
    private String pwd = null;
    // 手机号，多个号码以英文逗号分隔
    private String mobile = null;
    // 短信内容
    private String content = null;
    // 时间戳，格式MMddHHmmss
    private String timestamp = null;
    // 用户自定义流水号
    private String custid = null;
    // 批次号
    private Long packid = null;
    // 个性化群发内容(JSON)
    private String multimt = null;
    // 获取上行或状态报告的最大条数
    private Integer retsize = null;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCustid() {
        return custid;
    }

    public void setCustid(String custid) {
        this.custid = custid;
    }

    /**
     * The batch id is a Long rather than a long, so an unset value stays null instead of becoming
     * 0.
     */
    public Long getPackid() {
        return packid;
    }

    public void setPackid(Long packid) {
        this.packid = packid;
    }

    public String getMultimt() {
        return multimt;
    }

    public void setMultimt(String multimt) {
        this.multimt = multimt;
    }

    /**
     * The count is an Integer, so an unset retsize stays null rather than defaulting to 0.
     */
    public Integer getRetsize() {
        return retsize;
    }

    public void setRetsize(Integer retsize) {
        this.retsize = retsize;
    }
}
