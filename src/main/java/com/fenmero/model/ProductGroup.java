/*
 * Serializable wrapper that keeps only the category list it is given; addCategory appends to that
 * same list, so a null list makes it throw.
 */
package com.fenmero.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductGroup implements Serializable {
    private ArrayList<ProductCategory> product_category;

    public ProductGroup(ArrayList<ProductCategory> product_category, ArrayList<ProductData> product_list) {
        this.product_category = product_category;
    }

    public ArrayList<ProductCategory> getProductCategory() { return product_category; }

    public void addCategory(ProductCategory category) {
        product_category.add(category);
    }
}
