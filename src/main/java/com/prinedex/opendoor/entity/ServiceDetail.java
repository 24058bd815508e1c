/*
 * One property service contact: id, type, name and two phone fields, all as strings.
 */
package com.prinedex.opendoor.entity;

public class ServiceDetail {
    public String property_phone_id;
    public String property_type;
    public String property_name;
    public String property_phone;
    public String sphone;
}
