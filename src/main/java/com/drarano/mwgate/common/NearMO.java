/*
 * Reply of the uplink query: a result code plus its uplink messages, exposed read-only.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 功能描述:获取上行接口的返回内容
 */
public class NearMO {
    // 返回结果，0为成功
    private int result;
    // 上行信息集合
    private List<MO> mos;

    public int getResult() {
        return result;
    }

    public List<MO> getMos() {
        return mos;
    }
}
