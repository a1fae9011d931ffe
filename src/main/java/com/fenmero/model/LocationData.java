/*
 * Serializable, read-only record of one store location. Its single constructor sets every field,
 * and the class offers only getters, so an instance cannot change after it is built. Values pass
 * through unchanged. Phone numbers, hours, holiday and created stay as strings and are not parsed
 * or checked here.
 */
package com.fenmero.model;

import java.io.Serializable;

public class LocationData implements Serializable{
    private int location_id;
    private String subject;
    private String main_photo;

    /**
     * An int status, unlike the two boolean flags below; its code values are not defined in this
     * class.
     */
    private int reg_state; //준비 상태
    private boolean cooperation_state; //제휴 상태
    private boolean active_state; //활성화 상태
    /**
     * An int, so a minimum price carries no fractional part.
     */
    private int min_order_price;

    /**
     * The four popular_* fields are declared here but come last in the constructor, so callers
     * must follow the parameter order, not the field order.
     */
    private boolean popular_state; //주간 인기 가게 설정 여부
    private String popular_description; //주간 인기 가게 설명
    private String popular_s_description; //주간 인기 가게 짧은 설명
    private int popular_number; //주간 인기 가게 순번

    /**
     * Three contact numbers and three m_ contact numbers are stored separately; any of them may be
     * null or empty, since nothing here checks them.
     */
    private String contact_number_1;
    private String contact_number_2;
    private String contact_number_3;
    private String m_contact_number_1;
    private String m_contact_number_2;
    private String m_contact_number_3;
    private String town;
    private String full_address;
    private String description;
    /**
     * Kept beside description as a separate field; the class does not derive one from the other.
     */
    private String s_description;

    /**
     * Opening times, break times and holiday are raw strings, so whatever format the source uses
     * reaches the getters untouched.
     */
    private String weekday_start_time;
    private String weekday_end_time;
    private String weekend_start_time;
    private String weekend_end_time;
    private String break_time_start;
    private String break_time_end;
    private String holiday;

    /**
     * Coordinates are doubles with no range check; a zero passed in stays zero.
     */
    private double lat;
    private double lng;
    /**
     * A plain string; no date parsing happens here.
     */
    private String created;

    /**
     * Takes 31 positional arguments, including seventeen consecutive Strings from contact_number_1
     * to holiday, so two swapped values compile silently. The order is id, subject and photo; the
     * three state values; price; contacts; town and address; descriptions; hours and holiday; lat,
     * lng and created; then the popular fields.
     */
    public LocationData(int location_id, String subject, String main_photo
                        , int reg_state, boolean cooperation_state, boolean active_state
                        , int min_order_price
                        , String contact_number_1, String contact_number_2, String contact_number_3
                        , String m_contact_number_1, String m_contact_number_2, String m_contact_number_3
                        , String town, String full_address
                        , String description, String s_description
                        , String weekday_start_time, String weekday_end_time, String weekend_start_time, String weekend_end_time
                        , String break_time_start, String break_time_end, String holiday
                        , double lat, double lng, String created
                        , boolean popular_state, String popular_description, String popular_s_description, int popular_number) {
        this.location_id = location_id;
        this.subject = subject;
        this.main_photo = main_photo;

        this.reg_state = reg_state;
        this.cooperation_state = cooperation_state;
        this.active_state = active_state;
        this.min_order_price = min_order_price;

        this.contact_number_1 = contact_number_1;
        this.contact_number_2 = contact_number_2;
        this.contact_number_3 = contact_number_3;
        this.m_contact_number_1 = m_contact_number_1;
        this.m_contact_number_2 = m_contact_number_2;
        this.m_contact_number_3 = m_contact_number_3;
        this.town = town;
        this.full_address = full_address;
        this.description = description;
        this.s_description = s_description;

        this.weekday_start_time = weekday_start_time;
        this.weekday_end_time = weekday_end_time;
        this.weekend_start_time = weekend_start_time;
        this.weekend_end_time = weekend_end_time;
        this.break_time_start = break_time_start;
        this.break_time_end = break_time_end;
        this.holiday = holiday;

        this.lat = lat;
        this.lng = lng;
        this.created = created;

        this.popular_state = popular_state;
        this.popular_description = popular_description;
        this.popular_s_description = popular_s_description;
        this.popular_number = popular_number;
    }

    public int getLocationId() { return location_id; }
    public String getSubject() { return subject; }
    public String getMainPhoto() { return main_photo; }

    public int getRegState() { return reg_state; }
    public boolean getCooperationState() { return cooperation_state; }
    public boolean getActiveState() { return active_state; }
    public int getMinOrderPrice() { return min_order_price; }

    public String getContactNumber1() { return contact_number_1; }
    public String getContactNumber2() { return contact_number_2; }
    public String getContactNumber3() { return contact_number_3; }
    public String getMContactNumber1() { return m_contact_number_1; }
    public String getMContactNumber2() { return m_contact_number_2; }
    public String getMContactNumber3() { return m_contact_number_3; }
    public String getTown() { return town; }
    public String getFullAddress() { return full_address; }
    public String getDescription() { return description; }
    public String getSDescription() { return s_description; }

    public String getWeekdayStartTime() { return weekday_start_time; }
    public String getWeekdayEndTime() { return weekday_end_time; }
    public String getWeekendStartTime() { return weekend_start_time; }
    public String getWeekendEndTime() { return weekend_end_time; }
    public String getBreakTimeStart() { return break_time_start; }
    public String getBreakTimeEnd() { return break_time_end; }
    public String getHoliday() { return holiday; }

    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public String getCreated() { return created; }

    public boolean getPopularState() { return popular_state; }
    public String getPopularDescription() { return popular_description; }
    public String getPopularSDescription() { return popular_s_description; }
    public int getPopularNumber() { return popular_number; }
}
