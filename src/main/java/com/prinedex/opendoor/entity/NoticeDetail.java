/*
 * One notice: its id, name, content and publication time, all as strings.
 */
package com.prinedex.opendoor.entity;

public class NoticeDetail {
    public String notice_id;
    public String notice_name;
    public String content;
    public String pubtime;
}
