/*
 * Searches the location list shared by MoreActivity by subject, ignoring case, and shows the
 * matches in pages of maxItemCount items. init binds the views and fills the autocomplete with the
 * distinct subjects. It also installs a NestedScrollView listener that appends the next page once
 * the view is scrolled to its end. The search button, or the keyboard's search or enter key, leads
 * through onClick to search. search clears the old results, filters matches into search_list and,
 * after a short delay, copies the first page into count_list, which the adapter displays.
 * ml_adapter, isLoadMore, maxItemCount and curItemCount are static, so every instance of this
 * activity shares them.
 */
package com.fenmero.shop;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmero.BaseCompatActivity;
import com.fenmero.R;
import com.fenmero.model.LocationSimpleData;
import com.fenmero.shop.adapter.MoreListLinearAdapter;

import java.util.ArrayList;

public class SearchActivity extends BaseCompatActivity implements View.OnClickListener {

    RecyclerView rv_location;
    NestedScrollView sv;
    AutoCompleteTextView et_search;
    LinearLayout search_button_ll;
    ProgressBar loadmore_progress;
    ImageView top_back;

    /**
     * Static and shared; search drops it and builds a new one for each result set.
     */
    public static MoreListLinearAdapter ml_adapter;
    ArrayList<LocationSimpleData> all_locationlist = new ArrayList<>();
    ArrayList<LocationSimpleData> search_list = new ArrayList<>();
    ArrayList<LocationSimpleData> count_list = new ArrayList<>();

    public static boolean isLoadMore;
    /**
     * maxItemCount is the page size. curItemCount is the index in search_list where the next page
     * starts.
     */
    public static int maxItemCount = 20, curItemCount;

    ArrayList<String> al_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
    }

    public void init() {
        top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        et_search = (AutoCompleteTextView) findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the search action triggers alone. Done triggers
                // only with a non-null event whose key code is Enter.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE &&
                                event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Going through the button's click gives an empty query the same toast as a
                    // tap.
                    search_button_ll.performClick();
                    return true;
                }
                return false; // pass on to other listeners.
            }
        });

        loadmore_progress = (ProgressBar) findViewById(R.id.loadmore_progress);

        rv_location = (RecyclerView) findViewById(R.id.rv_location);
        rv_location.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        rv_location.setHasFixedSize(true);
        rv_location.setItemAnimator(new DefaultItemAnimator());

        search_button_ll = (LinearLayout) findViewById(R.id.search_button_ll);
        search_button_ll.setOnClickListener(this);

        if (all_locationlist != null) {
            all_locationlist.clear();
        }

        // This is MoreActivity's list itself, not a copy, and the code here only reads from it.
        all_locationlist = MoreActivity.locationSimpleData;

        if (al_list != null) {
            al_list.clear();
        }
        if (all_locationlist != null) {

            // Keeps each subject once, in the order first seen; subjects A, B, A give the
            // suggestions A, B.
            for (int i = 0; i < all_locationlist.size(); i++) {
                if (!al_list.contains(all_locationlist.get(i).getSubject())) {
                    al_list.add(all_locationlist.get(i).getSubject());
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, al_list);
            et_search.setAdapter(adapter);
        } else {
            Toast.makeText(ctx, "Location List Error\nPlease Try Again.", Toast.LENGTH_SHORT).show();
        }

        rv_location.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        sv = (NestedScrollView) findViewById(R.id.sv);

        sv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Child height minus viewport height is the largest scrollY, so this matches only
                // at the exact end; a 3000 px child in an 1800 px view fires at scrollY 1200.
                if (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() == scrollY) {
                    Log.e("NestedScrollView", "Scroll Ended\n" + sv.getMeasuredHeight() + ":" + sv.getBottom());

                    loadmore_progress.setVisibility(View.VISIBLE);

                    isLoadMore = true;
                    final Handler handler = new Handler();
                    // After 1 s, appends up to maxItemCount matches starting at curItemCount. With
                    // 45 matches and curItemCount 20, this adds indexes 20 to 39, and the next
                    // pass adds 40 to 44.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < maxItemCount; i++) {
                                if (curItemCount + i < search_list.size()) {
                                    count_list.add(search_list.get(curItemCount+i));
                                    Log.e("for_tmp", (curItemCount + i) + "/" + search_list.size());
                                }
                            }

                            // If no search has built an adapter yet, one is created here over
                            // count_list, which may be empty.
                            if (ml_adapter != null) {
                                Log.e("mlAdapter", "Not Null");
                                ml_adapter.notifyDataSetChanged();
                            } else {
                                Log.e("mlAdapter", "is Null");
                                ml_adapter = new MoreListLinearAdapter(ctx, count_list);
                                rv_location.setAdapter(ml_adapter);
                            }

                            // Advances by a full page even when fewer items were left; the bounds
                            // check above then keeps later passes from adding anything.
                            curItemCount += maxItemCount;

                            loadmore_progress.setVisibility(View.INVISIBLE);
                            isLoadMore = false;
                        }
                    }, 1000);
                }

            }
        });

    }

    /**
     * Shows the base loading indicator, resets the previous results, and filters synchronously. It
     * then defers filling the first page and setting the adapter by 500 ms.
     */
    public void search() {
        startBaseLoading();

        // Dropping the reference makes the scroll loader build a fresh adapter if it fires before
        // the new results are set.
        if (ml_adapter != null) {
            ml_adapter = null;
        }

        if (search_list != null) {
            search_list.clear();
        }

        if (count_list != null) {
            count_list.clear();
        }
        // The shown adapter holds count_list itself, so it is told of the clear.
        if (rv_location.getAdapter() != null) {
            rv_location.getAdapter().notifyDataSetChanged();
        }


        // Substring match on lowercased text, so the query "cafe" matches the subject "Blue Cafe".
        // onClick blocks an empty query, which would otherwise match every item.
        for (int i = 0; i < all_locationlist.size(); i++) {
            if (all_locationlist.get(i).getSubject().toLowerCase().contains(et_search.getText().toString().toLowerCase())) {
                search_list.add(all_locationlist.get(i));
            }
        }

        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {

                stopBaseLoading();
                if (search_list.size() > 0) {
                    // Copies at most the first maxItemCount matches; 45 matches put 20 in
                    // count_list.
                    for (int i = 0; i < maxItemCount; i++) {
                        if (i < search_list.size()) {
                            count_list.add(search_list.get(i));
                        }
                    }

                    ml_adapter = new MoreListLinearAdapter(ctx, count_list);
                    rv_location.setAdapter(ml_adapter);

                    // The next scroll page starts right after the first page: index 20 for 45
                    // matches, or 7 for 7 matches.
                    curItemCount = count_list.size();
                } else {
                    // The old adapter stays attached, but its count_list was cleared and refreshed
                    // above, so the list shows empty.
                    Toast.makeText(ctx, "No Result.", Toast.LENGTH_SHORT).show();
                }

            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.search_button_ll:
                // Only an empty field is refused; a query of spaces still runs a search.
                if (et_search.getText().toString().length() > 0) {

                    search();

                } else {
                    Toast.makeText(ctx, "Please enter Restaurant Name", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
