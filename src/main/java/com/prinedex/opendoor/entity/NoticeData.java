/*
 * The reply for the notice list: state and code, plus the entries in notice_list.
 */
package com.prinedex.opendoor.entity;

import java.util.List;

/** 公告列表 */
public class NoticeData {
    public int state;
    public int code;
    public List<NoticeDetail> notice_list;
}
