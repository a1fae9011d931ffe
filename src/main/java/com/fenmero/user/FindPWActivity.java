/*
 * Inflates the activity_find_pw layout, stores this instance in the inherited activity and ctx
 * fields, then calls init, whose body is empty.
 */
package com.fenmero.user;

import android.os.Bundle;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;

public class FindPWActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_pw);

        activity = this;
        ctx = this;

        init();
    }

    public void init() {}
}
