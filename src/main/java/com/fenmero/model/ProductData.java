/*
 * Serializable product row that also carries selection state. The constructor fixes the catalogue
 * fields, while select and count change through their setters. invisibleChildren is a public list
 * that is set outside the constructor.
 */
package com.fenmero.model;

import java.io.Serializable;
import java.util.List;

public class ProductData implements Serializable {
    private int header;
    private int product_id; //product idx
    private int location_id; //location idx
    private int product_category_id;  //category table
    private int product_type_id;
    private String img; //제품 이미지
    /**
     * Stored as a double, with no unit fixed by this class.
     */
    private double img_size;
    private String name; //제품 이름
    private int price;
    private String description; //제품 부가 설명

    private int order_number;
    private boolean active_state; //활성화 상태

    private String created; //제품 등록 시간

    /**
     * select and count are set at construction and later through setSelect and setCount. Neither
     * setter checks the other, so count may be nonzero while select is false.
     */
    private boolean select; //선택 여부
    private int count; //currently selected item count
    private String product_category_name; //category name
    private String product_type_name;
    private String popup_message; //popup message

    /**
     * Eighteen positional arguments, starting with five ints in a row, so the argument order must
     * match exactly or values land in the wrong fields without a compile error.
     */
    public ProductData(int header, int product_id, int location_id, int product_category_id
                        , int product_type_id
                        , String img, double img_size, String name, int price
                        , String description, int order_number
                        , boolean active_state, String created
                        , boolean select, int count, String product_category_name, String product_type_name
                        , String popup_message) {
        this.header = header;
        this.product_id = product_id;
        this.location_id = location_id;
        this.product_category_id = product_category_id;
        this.product_type_id = product_type_id;
        this.img = img;
        this.img_size = img_size;
        this.name = name;
        this.price = price;
        this.description = description;

        this.order_number = order_number;
        this.active_state = active_state;
        this.created = created;

        this.select = select;
        this.count = count;
        this.product_category_name = product_category_name;
        this.product_type_name = product_type_name;

        this.popup_message = popup_message;
    }

    public int getHeader() { return header; }
    public int getProductId() { return product_id; }
    public int getLocationId() { return location_id; }
    public int getProductCategoryId() { return product_category_id; }
    public int getProductTypeId() { return product_type_id; }

    public String getImg() { return img; }
    public double getImgSize() { return img_size; }
    public String getName() { return name; }
    public int getPrice() { return price; }
    public String getDescription() { return description; }

    public int getOrderNumber() { return order_number; }
    public boolean getActiveState() { return active_state; }

    public String getCreated() { return created; }
    public boolean getSelect() { return select; }
    public int getCount() { return count; }
    public String getProductCategoryName() { return product_category_name; }
    public String getProductTypeName() { return product_type_name; }

    public String getPopupMessage() { return popup_message; }

    public void setSelect(boolean select) { this.select = select; }
    /**
     * No range check, so a negative count is stored as given.
     */
    public void setCount(int count) { this.count = count; }

    /**
     * Not set by the constructor, so it is null until assigned. Because the class is Serializable,
     * any list put here must itself be serializable for the object to serialize.
     */
    public List<ProductData> invisibleChildren;
}
