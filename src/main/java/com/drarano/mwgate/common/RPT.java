/*
 * Holds one status report, of which only the error description is kept.
 */
package com.drarano.mwgate.common;

/**
 * 功能描述:状态报告
 */
public class RPT {
    // 状态报告错误描述
    private String errdesc = null;

    public String getErrdesc() {
        return errdesc;
    }

    public void setErrdesc(String errdesc) {
        this.errdesc = errdesc;
    }
}
