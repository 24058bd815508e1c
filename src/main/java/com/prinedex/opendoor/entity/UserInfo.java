/*
 * Holds only the community name, which is read and written through the getter and setter.
 */
package com.prinedex.opendoor.entity;

public class UserInfo {
    private String community_name;

    public String getCommunity_name() {
        return community_name;
    }

    public void setCommunity_name(String community_name) {
        this.community_name = community_name;
    }
}
