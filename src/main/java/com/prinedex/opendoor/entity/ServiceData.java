/*
 * The reply for the property phone list: state and code, plus the property_service entries.
 */
package com.prinedex.opendoor.entity;

import java.util.List;

/** 物业电话列表 */
public class ServiceData {
    public int state;
    public int code;
    public List<ServiceDetail> property_service;
}
