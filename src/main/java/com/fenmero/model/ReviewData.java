/*
 * Serializable, read-only review record; the constructor sets all ten fields, only getters follow,
 * and nothing is validated.
 */
package com.fenmero.model;

import java.io.Serializable;

public class ReviewData implements Serializable {
    private int review_id;
    /**
     * An int with no range check; it holds whatever the caller passes.
     */
    private int rating;
    private int user_id;
    private int order_id;
    private int location_id;
    private String comment;
    private String order_product_list;
    /**
     * An int rather than a boolean, stored unchanged.
     */
    private int reported;
    private String created;
    private String profile_name;

    /**
     * The arguments start with five ints (review, rating, user, order, location), then comment,
     * product list, reported, created and profile name; swapped ints compile silently.
     */
    public ReviewData(int review_id, int rating, int user_id, int order_id
                    , int location_id, String comment, String order_product_list
                    , int reported, String created, String profile_name) {
        this.review_id = review_id;
        this.rating = rating;
        this.user_id = user_id;
        this.order_id = order_id;
        this.location_id = location_id;
        this.comment = comment;
        this.order_product_list = order_product_list;
        this.reported = reported;
        this.created = created;
        this.profile_name = profile_name;
    }

    public int getReviewId() { return review_id; }
    public int getRating() { return rating; }
    public int getUserId() { return user_id; }
    public int getOrderId() { return order_id; }
    public int getLocationId() { return location_id; }
    public String getComment() { return comment; }
    public String getOrderProductList() { return order_product_list; }
    public int getReported() { return reported; }
    public String getCreated() { return created; }
    public String getProfileName() { return profile_name; }
}
