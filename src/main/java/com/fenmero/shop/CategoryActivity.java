/*
 * Inflates the activity_category layout when the activity is created; the class has no other
 * logic.
 */
package com.fenmero.shop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenmero.R;

public class CategoryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
    }
}
