/*
 * Serializable, read-only row of an order list; the constructor sets all twelve fields, and only
 * getters follow.
 */
package com.fenmero.model;

import java.io.Serializable;

public class OrderListData implements Serializable {
    private int order_id;
    /**
     * The order state is a free string, not an enum, so any comparison must match its exact text.
     */
    private String cur_state; //주문 현재 상태
    private int location_id; //매장 id
    private String location_name; //location name
    /**
     * An int; an order without a rider holds whatever value the caller passes.
     */
    private int rider_id; //라이더 id

    private int orderer_id; //주문자 id
    private String orderer_contact_number; //주문자 연락처

    /**
     * Ordered products arrive as one string rather than a list of ProductData, and this class does
     * not parse it.
     */
    private String order_product_list; //주문 제품 목록
    private String payment_method; //결제 방법
    private String request; //요청 사항

    private String review_state; //리뷰 상태
    
    private String created; //등록 시간

    /**
     * Twelve positional arguments with a run of five Strings at the end (order_product_list,
     * payment_method, request, review_state, created), so the argument order must match exactly.
     */
    public OrderListData(int order_id, String cur_state, int location_id, String location_name, int rider_id
                        , int orderer_id, String orderer_contact_number
                        , String order_product_list, String payment_method, String request, String review_state, String created) {
        this.order_id = order_id;
        this.cur_state = cur_state;
        this.location_id = location_id;
        this.location_name = location_name;
        this.rider_id = rider_id;
        this.orderer_id = orderer_id;
        this.orderer_contact_number = orderer_contact_number;
        this.order_product_list = order_product_list;
        this.payment_method = payment_method;
        this.request = request;
        this.review_state = review_state;
        this.created = created;
    }

    public int getOrderId() { return order_id; }
    public String getCurState() { return cur_state; }
    public int getLocationId() { return location_id; }
    public String getLocationName() { return location_name; }
    public int getRiderId() { return rider_id; }

    public int getOrdererId() { return orderer_id; }
    public String getOrdererContactNumber() { return orderer_contact_number; }

    public String getOrderProductList() { return order_product_list; }
    public String getPaymentMethod() { return payment_method; }
    public String getRequest() { return request; }

    public String getReviewState() { return review_state; }
    
    public String getCreated() { return created; }
}
