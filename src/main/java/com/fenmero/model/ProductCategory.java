/*
 * Serializable category node that holds a product list. The constructor keeps the list it is
 * given, getProductList returns that same list, and addData appends to it, so all three share one
 * ArrayList.
 */
package com.fenmero.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductCategory implements Serializable {
    private int idx;
    private int product_category_id;
    private int product_type_id;
    private String product_category_name;
    private String product_type_name;
    private ArrayList<ProductData> product_list;

    /**
     * product_category_name comes before product_type_id in the arguments, unlike the field order;
     * a null list makes addData throw NullPointerException.
     */
    public ProductCategory(int idx, int product_category_id, String product_category_name
                            , int product_type_id, String product_type_name
                            , ArrayList<ProductData> product_list) {
        this.idx = idx;
        this.product_category_id = product_category_id;
        this.product_type_id = product_type_id;
        this.product_category_name = product_category_name;
        this.product_type_name = product_type_name;
        this.product_list = product_list;
    }

    public int getIdx() { return idx; }
    public int getProductCategoryId() { return product_category_id; }
    public String getProductCategoryName() { return product_category_name; }
    public int getProductTypeId() { return product_type_id; }
    public String getProductTypeName() { return product_type_name; }
    public ArrayList<ProductData> getProductList() { return product_list; }

    /**
     * Appends with no duplicate check, so the same product can appear twice.
     */
    public void addData(ProductData data) {
        product_list.add(data);
    }
}
