/*
 * Shows a flat product list in which header rows and child rows alternate, where tapping a header
 * collapses or re-expands the run of child rows that follows it and tapping a child toggles its
 * selection. The item list itself is the shared state. Collapsing moves a header's children out of
 * it into that header's invisibleChildren list, and expanding puts them back at the header's
 * current index, with the matching range notification in each case. A non-null invisibleChildren
 * marks a header as collapsed, and bind code also reads it to hide the next header's top bar. Each
 * row's view type comes straight from the item's header value.
 */
package com.fenmero.partners.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.fenmero.R;
import com.fenmero.model.ProductData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StoreProductListExpandableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same list object the caller passed in, not a copy, so the collapse and expand edits below
     * change the caller's list too.
     */
    private List<ProductData> items;
    Context ctx;
    private LayoutInflater mInflator;
    public RequestManager mGlideRequestManager;
    private SparseBooleanArray selectedItems;
    /**
     * Arrow rotation angles in degrees: 0 while collapsed, 180 while expanded.
     */
    final float INITIAL_POSITION = 0.0f;
    final float ROTATED_POSITION = 180f;

    String server;
    String img_server;

    // Initial the View Type (type of ViewHolder);
    public static final int HEADER = 0;
    public static final int CHILD = 1;

    /**
     * Throws IllegalArgumentException for a null list; an empty list is accepted and simply shows
     * no rows.
     */
    public StoreProductListExpandableRecyclerAdapter(Context ctx, ArrayList<ProductData> items) {
        if (items == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.ctx = ctx;
        this.items = items;
        selectedItems = new SparseBooleanArray();
    }

    public ProductData getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        // The stored header value is used directly as the view type, so it must equal HEADER or
        // CHILD for onCreateViewHolder to build a holder.
        return items.get(position).getHeader();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch(viewType){
            case HEADER:

                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = inflater.inflate(R.layout.item_product_header,parent,false);
                return new MenuHeaderViewHolder(view);

            case CHILD:

                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.item_product, parent, false);

                return new StoreProductListExpandableRecyclerAdapter.MenuViewHolder(view);
        }


        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, final int position) {

        // check if item null
        final ProductData item = items.get(position);
        // A null entry skips all binding for its row.
        if (item != null)
        {

            // Initiate Glide from ctx
            mGlideRequestManager = Glide.with(ctx);

            switch (item.getHeader()) {
                case HEADER:


                    // init
                    final MenuHeaderViewHolder header = (MenuHeaderViewHolder) viewholder;
                    header.productData=item;

                    // Title joins category and type names with a hyphen, e.g. "Drinks" and "Juice"
                    // give "Drinks-Juice".
                    header.item_menu_header_tv.setText(item.getProductCategoryName() + "-" + item.getProductTypeName());

                    // hide top bar for the first header or after a collapsed header
                    if(position == 0)
                    {
                        header.top_bar.setVisibility(View.GONE);
                    }
                    else if(items.get(position-1).invisibleChildren != null)
                    {
                        header.top_bar.setVisibility(View.GONE);
                    }

                    // control menu visibility
                    header.item_menu_header.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // A null list means the section is currently expanded, so this branch
                            // collapses it.
                            if (item.invisibleChildren == null) {

                                // Create new invisibleChild for hide/show
                                item.invisibleChildren = new ArrayList<ProductData>();

                                // The index is looked up at click time rather than taken from the
                                // bound position, because earlier collapses or expansions may have
                                // shifted the header since it was bound.
                                int itemIndex = items.indexOf(header.productData);
                                int count = 0;
                                int pos = itemIndex + 1;
                                // Removes at the same index repeatedly, since each removal shifts
                                // the next child into pos; the run stops at the next header or the
                                // list end. Example: header at 3 with children at 4, 5 and 6 gives
                                // pos 4, three removals at index 4, count 3, and
                                // notifyItemRangeRemoved(4, 3).
                                while (items.size() > pos && items.get(pos).getHeader() == CHILD) {
                                    item.invisibleChildren.add(items.remove(pos));
                                    count++;
                                }

                                // set bottom bar
                                header.bottom_bar.setVisibility(View.VISIBLE);

                                // Tell adapter that remove/hide list
                                notifyItemRangeRemoved(pos, count);

                                //Change ▲ to ▼
                                setExpanded(false, header.item_menu_header_iv);
                            } else {

                                // Find index of the header in the list of items
                                int itemIndex = items.indexOf(header.productData);
                                int pos = itemIndex + 1;
                                int index = pos;
                                // Children go back in their stored order right after the header,
                                // and index ends at pos plus their number, so index - itemIndex -
                                // 1 is that count; e.g. a header at 3 with three hidden children
                                // moves index from 4 to 7 and notifies the range (4, 3).
                                for (ProductData i : item.invisibleChildren) {
                                    items.add(index, i);
                                    index++;
                                }

                                // Set bottom bar
                                header.bottom_bar.setVisibility(View.GONE);

                                // Tell adapter there are new items
                                notifyItemRangeInserted(pos, index - itemIndex - 1);

                                //Change ▼ to ▲
                                setExpanded(true, header.item_menu_header_iv);

                                // Reset hide/show list
                                item.invisibleChildren = null;

                            }

                            // Create DataSetChanged with Handler
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so a full rebind runs after this click finishes,
                                    // letting every header recompute its top bar from the changed
                                    // list; the range notifications above only cover the moved
                                    // rows.
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });

                    break;
                case CHILD:

                    final MenuViewHolder menus = (MenuViewHolder)viewholder;
                    menus.productData = item;

                    // Both server strings are read from resources on every child bind; only
                    // img_server goes into the image URL.
                    server = ctx.getResources().getString(R.string.server);
                    img_server = ctx.getResources().getString(R.string.img_server);
                    // Loads the product photo from img_server plus the upload path and file name,
                    // showing a copy at 5% of the full size while the full image loads.
                    mGlideRequestManager
                            .load(img_server+"/static/uploaded/product_main_photo/"+item.getImg())
                            .thumbnail(0.05f)
                            .into(menus.menu_iv);

                    final RelativeLayout selector = menus.menu_selector;
                    // Selection is stored on the item, so a recycled row shows the selector state
                    // of the item it is now bound to.
                    selector.setVisibility(item.getSelect() ? View.VISIBLE : View.GONE);

                    // control menu visibility
                    menus.item_menu.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The selector's visibility serves as the current state; the click
                            // flips it and writes the same value to the item. menus.productData
                            // was set to this same item above, so both setters update one object.
                            if(selector.getVisibility() == View.VISIBLE)
                            {
                                selector.setVisibility(View.GONE);
                                item.setSelect(false);
                                menus.productData.setSelect(false);
                            }else
                            {
                                selector.setVisibility(View.VISIBLE);
                                item.setSelect(true);
                                menus.productData.setSelect(true);
                            }
                        }
                    });

                    menus.menu_name.setText(item.getName());
                    menus.menu_detail.setText(item.getDescription());
                    // Groups thousands with commas and shows no decimals, e.g. a price of 12500
                    // appears as "12,500ks".
                    DecimalFormat formatter = new DecimalFormat("#,###");
                    menus.menu_price.setText(formatter.format(item.getPrice())+"ks");

                    break;
            }

        }

    }


    //init headers
    public  void headerInit(ProductData product_category, MenuHeaderViewHolder holder)
    {

        // Find index of the header in the list of items
        int itemIndex = items.indexOf(holder.productData);
        // Expands a section from outside a click: the position comes from the holder's bound item,
        // while the children come from product_category. A null list is replaced by an empty one,
        // so nothing is inserted, a range of 0 is notified and the arrow is still set to expanded.
        // Either way invisibleChildren ends null, marking the section expanded.
        int pos = itemIndex + 1;
        int index = pos;

        // Create new invisibleChild for hide/show
        if(product_category.invisibleChildren == null)
            product_category.invisibleChildren = new ArrayList<ProductData>();

        for (ProductData i : product_category.invisibleChildren) {
            items.add(index, i);
            index++;
        }

        // Tell adapter there are new items
        notifyItemRangeInserted(pos, index - itemIndex - 1);

        //Change ▼ to ▲
        setExpanded(true, holder.item_menu_header_iv);

        // Reset hide/show list
        product_category.invisibleChildren = null;

    }


    // Set whether the ▼ and ▲ set to ▲ or ▼(its initial state )
    public void setExpanded(boolean expanded,  ImageView toggleImage) {

        // setRotation exists from API 11, so older devices keep the arrow unrotated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (expanded)
                toggleImage.setRotation(ROTATED_POSITION);
            else
                toggleImage.setRotation(INITIAL_POSITION);
        }

    }


    // Rotate the ▼ or  ▲ make it animate
    public void onExpansionToggled(boolean expanded, ImageView toggleImage) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            RotateAnimation rotateAnimation;
            if (expanded) {
                // Expanding spins from 0 to -180 degrees and collapsing from 180 back to 0, both
                // about the view's centre.
                rotateAnimation = new RotateAnimation(INITIAL_POSITION,
                        -ROTATED_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            // Runs for 200 ms; fillAfter keeps the final angle on screen after the animation ends,
            // without changing the view's rotation property.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            toggleImage.startAnimation(rotateAnimation);

        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Shared base for both holders; it adds nothing to RecyclerView.ViewHolder.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);

        }


    }


    public class MenuHeaderViewHolder extends ItemViewHolder {

        /**
         * The item last bound to this holder; header clicks use it to find the header's current
         * index in the list.
         */
        public ProductData productData;

        LinearLayout item_menu_header;
        TextView item_menu_header_tv;
        ImageView item_menu_header_iv;
        View top_bar;
        View bottom_bar;

        public MenuHeaderViewHolder(View view) {
            super(view);

            item_menu_header = (LinearLayout)view.findViewById(R.id.item_menu_header);
            top_bar = (View)view.findViewById(R.id.top_bar);
            bottom_bar = (View)view.findViewById(R.id.bottom_bar);
            item_menu_header_tv = (TextView)view.findViewById(R.id.item_menu_header_tv);
            item_menu_header_iv = (ImageView)view.findViewById(R.id.item_menu_header_iv);

            //set Font
            Typeface face = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            // The typeface is built from the asset each time a header holder is created, using the
            // adapter's context.
            item_menu_header_tv.setTypeface(face);

        }



    }


    public class MenuViewHolder extends ItemViewHolder{

        public ProductData productData;

        RelativeLayout item_menu;
        ImageView menu_iv;
        RelativeLayout menu_selector;
        TextView menu_type;
        TextView menu_name;
        TextView menu_price;
        TextView menu_detail;

        public MenuViewHolder(View view) {
            super(view);


            item_menu = (RelativeLayout) view.findViewById(R.id.item_menu);
            menu_iv = (ImageView) view.findViewById(R.id.menu_iv);
            menu_name = (TextView) view.findViewById(R.id.menu_name);
            menu_type = (TextView) view.findViewById(R.id.menu_type);
            menu_price = (TextView) view.findViewById(R.id.menu_price);
            menu_detail = (TextView) view.findViewById(R.id.menu_detail);
            menu_selector = (RelativeLayout)view.findViewById(R.id.menu_selector);

            //set Font
            Typeface face = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            // Same light font for all four text fields, including menu_type, which binding never
            // fills.
            menu_name.setTypeface(face);
            menu_type.setTypeface(face);
            menu_price.setTypeface(face);
            menu_detail.setTypeface(face);


        }

    }

}
