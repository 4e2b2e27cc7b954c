/*
 * Result of a balance query: the result code, charge type, remaining count and remaining money as
 * a string. The no-argument constructor leaves result at ERROR_310006, so only an explicit
 * setResult marks success. Balance and chargetype default to 0, and money defaults to null.
 */
package com.drarano.mwgate.common;

/**
 * 功能描述:剩余条数或者剩余金额
 */
public class Remains {
    // 查询结果，0为成功；未得到网关应答时与getBalance一致，为查询失败的错误码
    private int result = StaticValue.ERROR_310006;
    // 计费类型
    private int chargetype = 0;
    // 剩余条数
    private int balance = 0;
    // 剩余金额
    private String money = null;

    public Remains() {
    }

    public Remains(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getChargetype() {
        return chargetype;
    }

    public void setChargetype(int chargetype) {
        this.chargetype = chargetype;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }
}
