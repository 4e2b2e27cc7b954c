/*
 * Holds the text of one uplink message, read back through getContent.
 */
package com.drarano.mwgate.common;

/**
 * 功能描述:上行信息
 */
public class MO {
    // 上行内容
    private String content = null;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
