/*
 * One household's access entry with every value kept as a string; setState changes the state after
 * parsing.
 */
package com.prinedex.opendoor.entity;

/** 一户的门禁授权, state: 0 未开通, 1 已开通 */
public class ImpowerDetail {
    public String floor_num;
    public String unit_num;
    public String phone;
    public String state;

    public void setState(String state) {
        this.state = state;
    }
}
