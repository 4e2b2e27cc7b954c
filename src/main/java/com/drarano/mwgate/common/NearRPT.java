/*
 * Reply of the status report query: a result code plus its reports, exposed read-only.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 功能描述:获取状态报告接口的返回内容
 */
public class NearRPT {
    // 返回结果，0为成功
    private int result;
    // 状态报告集合
    private List<RPT> rpts;

    public int getResult() {
        return result;
    }

    public List<RPT> getRpts() {
        return rpts;
    }
}
