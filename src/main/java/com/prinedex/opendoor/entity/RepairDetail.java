/*
 * One repair request: id, phone, content, time, a state string and three image fields; setState
 * updates the state in place after parsing.
 */
package com.prinedex.opendoor.entity;

/** 一条报修, state: 0 未受理, 1 已受理 */
public class RepairDetail {
    public String repair_id;
    public String phone;
    public String content;
    public String datetime;
    public String state;
    public String image1;
    public String image2;
    public String image3;

    public void setState(String state) {
        this.state = state;
    }
}
