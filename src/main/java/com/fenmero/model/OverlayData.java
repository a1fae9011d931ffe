/*
 * Serializable, read-only bundle of one store's id, name, address, main photo and coordinates, set
 * once in the constructor and read through getters.
 */
package com.fenmero.model;

import java.io.Serializable;

public class OverlayData implements Serializable {
    private int location_id; //매장 idx
    private String subject; //매장 제목(이름)
    private String full_address; //매장 주소
    private String main_photo; //매장 대표사진

    private double lat; //매장 위도
    private double lng; //매장 경도

    /**
     * The argument order is id, name, address, photo, then lat before lng; the two doubles swap
     * silently if reversed.
     */
    public OverlayData(int location_id, String subject
                        , String full_address, String main_photo
                        , double lat, double lng) {
        this.location_id = location_id;
        this.subject = subject;
        this.full_address = full_address;
        this.main_photo = main_photo;

        this.lat = lat;
        this.lng = lng;
    }

    public int getLocationId() { return location_id; }
    public String getSubject() { return subject; }
    public String getFullAddress() { return full_address; }
    public String getMainPhoto() { return main_photo; }

    public double getLat() { return lat; }
    public double getLng() { return lng; }
}
