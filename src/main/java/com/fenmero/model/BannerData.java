/*
 * Serializable holder for one banner record; the constructor fills five fields, and the getters
 * expose only those five.
 */
package com.fenmero.model;

import java.io.Serializable;

public class BannerData implements Serializable {
    private int banner_id;
    private String img;
    private String banner_type;
    private String link_url;
    private int location_id;
    /**
     * subject, description, user_id, active_state and created are not set by the constructor and
     * have no getters, so they keep Java defaults of null or 0.
     */
    private String subject;
    private String description;
    private int user_id; //미사용
    private int active_state; //활성화 상태(미사용)
    private String created; //등록 날짜(미사용)

    public BannerData(int banner_id, String img
                    , String banner_type, String link_url, int location_id) {
        this.banner_id = banner_id;
        this.img = img;
        this.banner_type = banner_type;
        this.link_url = link_url;
        this.location_id = location_id;
    }

    public int getBannerId() { return banner_id; }
    public String getImg() { return img; }
    public String getBannerType() { return banner_type; }
    public String getLinkUrl() { return link_url; }
    public int getLocationId() { return location_id; }
}
