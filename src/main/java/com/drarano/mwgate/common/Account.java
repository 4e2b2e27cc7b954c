/*
 * Holds the settings one user account needs to connect: the user ID and password, a rate value, a
 * primary IP and port, backup addresses, a state flag for the primary address, a user-set domain,
 * and a map of backup IP and domain pairs. It is a plain mutable holder with no checks. Each
 * getter returns the stored value and each setter replaces it.
 */
package com.drarano.mwgate.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 功能描述:业务信息
* 
* <p>
*/
public class Account {
    // 用户ID
    private String userid = null;
    // 连接密码
    private String password = null;
    // 用户帐号的流速
    private int priority = 0;
    // 连接时使用的IP地址和端口号
    private String ipAndPort = null;
    // 备用的IP地址和端口号
    private List<String> ipAndPortBak = new ArrayList<String>();
    
    // 主用连接IP生效状态 0:生效   1：失效
    private int masterIPState = 0;
    // 用户自己配置的域名地址 
    private	String  masterDomainAndPort = null;
    // 用户提供的备用IP与域名地址集合map
    private  Map<String, String> ipAndDomainBakMap = new HashMap<String, String>();


    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getIpAndPort() {
        return ipAndPort;
    }

    public void setIpAndPort(String ipAndPort) {
        this.ipAndPort = ipAndPort;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
     * this account's backup addresses.
     */
    public List<String> getIpAndPortBak() {
        return ipAndPortBak;
    }

    /**
     * Replaces the list reference. Passing null makes the getter return null instead of the empty
     * list the field starts with.
     */
    public void setIpAndPortBak(List<String> ipAndPortBak) {
        this.ipAndPortBak = ipAndPortBak;
    }

	public int getMasterIPState() {
		return masterIPState;
	}

	/**
	 * Per the field comment, 0 means the primary address is in effect and 1 means it is not. The
	 * setter accepts any int without checking.
	 */
	public void setMasterIPState(int masterIPState) {
		this.masterIPState = masterIPState;
	}

	public String getMasterDomainAndPort() {
		return masterDomainAndPort;
	}

	public void setMasterDomainAndPort(String masterDomainAndPort) {
		this.masterDomainAndPort = masterDomainAndPort;
	}

	/**
	 * Returns the live map, so changes made through it change this account's backup entries.
	 */
	public Map<String, String> getIpAndDomainBakMap() {
		return ipAndDomainBakMap;
	}

	public void setIpAndDomainBakMap(Map<String, String> ipAndDomainBakMap) {
		this.ipAndDomainBakMap = ipAndDomainBakMap;
	}
}
