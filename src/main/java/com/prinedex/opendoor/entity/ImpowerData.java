/*
 * The reply for the access-permission list: state and code, plus the entries under permission.
 */
package com.prinedex.opendoor.entity;

import java.util.List;

/** 授权列表 */
public class ImpowerData {
    public int state;
    public int code;
    public List<ImpowerDetail> permission;
}
