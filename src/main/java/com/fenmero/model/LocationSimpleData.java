/*
 * Serializable store summary. Unlike LocationData, it carries a category name, a distance and an
 * average rating, but it has no contacts, town, address, break times or holiday. Every field is
 * set by the constructor. distance is the only field with a setter, so it can be replaced after
 * construction while everything else stays fixed.
 */
package com.fenmero.model;

import java.io.Serializable;

public class LocationSimpleData implements Serializable {
    private int location_id;
    private String subject;
    private String product_category_name;
    private String main_photo;

    /**
     * An int status beside two boolean flags; its codes are not defined in this class.
     */
    private int reg_state; //준비 상태
    private boolean cooperation_state; //제휴 상태
    private boolean active_state; //활성화 상태
    private int min_order_price;

    /**
     * popular_number is an int given by the caller; nothing here checks it against popular_state.
     */
    private boolean popular_state; //주간 인기 가게 설정 여부
    private String popular_description; //주간 인기 가게 설명
    private String popular_s_description; //주간 인기 가게 짧은 설명
    private int popular_number; //주간 인기 가게 순번

    private String description;
    private String s_description;

    /**
     * Only weekday and weekend hours are carried, both as raw strings.
     */
    private String weekday_start_time;
    private String weekday_end_time;
    private String weekend_start_time;
    private String weekend_end_time;

    private double lat;
    private double lng;
    /**
     * No unit is fixed here, and no value is checked, so negative or NaN values are kept as given.
     */
    private double distance;
    private String created;

    /**
     * A float rather than a double, so an average such as 4.33333 keeps only about seven
     * significant digits.
     */
    private float avg_rating; //리뷰 평균 평점

    /**
     * The parameter order differs from the field order: product_category_name sits third,
     * min_order_price comes after lat, lng and distance, and the popular fields come last. Runs of
     * up to six Strings and three doubles mean that swapped arguments still compile.
     */
    public LocationSimpleData(int location_id, String subject, String product_category_name, String main_photo
                        , int reg_state, boolean cooperation_state, boolean active_state
                        , String description, String s_description
                        , String weekday_start_time, String weekday_end_time, String weekend_start_time
                        ,String weekend_end_time
                        , double lat, double lng, double distance
                        , int min_order_price, String created, float avg_rating
                        , boolean popular_state, String popular_description, String popular_s_description, int popular_number) {
        this.location_id = location_id;
        this.subject = subject;
        this.product_category_name = product_category_name;
        this.main_photo = main_photo;

        this.reg_state = reg_state;
        this.cooperation_state = cooperation_state;
        this.active_state = active_state;

        this.description = description;
        this.s_description = s_description;

        this.weekday_start_time = weekday_start_time;
        this.weekday_end_time = weekday_end_time;
        this.weekend_start_time = weekend_start_time;
        this.weekend_end_time = weekend_end_time;

        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.min_order_price = min_order_price;
        this.created = created;
        this.avg_rating = avg_rating;

        this.popular_state = popular_state;
        this.popular_description = popular_description;
        this.popular_s_description = popular_s_description;
        this.popular_number = popular_number;
    }

    public int getLocationId() { return location_id; }
    public String getSubject() { return subject; }
    public String getProductCategoryName() { return product_category_name; }
    public String getMainPhoto() { return main_photo; }

    public int getRegState() { return reg_state; }
    public boolean getCooperationState() { return cooperation_state; }
    public boolean getActiveState() { return active_state; }
    public int getMinOrderPrice() { return min_order_price; }

    public String getDescription() { return description; }
    public String getSDescription() { return s_description; }

    public String getWeekdayStartTime() { return weekday_start_time; }
    public String getWeekdayEndTime() { return weekday_end_time; }
    public String getWeekendStartTime() { return weekend_start_time; }
    public String getWeekendEndTime() { return weekend_end_time; }

    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public double getDistance() { return distance; }
    public String getCreated() { return created; }
    public float getAvgRating() { return avg_rating; }

    public boolean getPopularState() { return popular_state; }
    public String getPopularDescription() { return popular_description; }
    public String getPopularSDescription() { return popular_s_description; }
    public int getPopularNumber() { return popular_number; }

    /**
     * The only mutator. It leaves lat and lng as they are, so this class does not keep distance in
     * step with the stored coordinates.
     */
    public void setDistance(double distance) { this.distance=distance; }
}
