/*
 * The reply for the repair list: state and code, plus the entries under data.
 */
package com.prinedex.opendoor.entity;

import java.util.List;

/** 报修列表 */
public class RepairData {
    public int state;
    public int code;
    public List<RepairDetail> data;
}
