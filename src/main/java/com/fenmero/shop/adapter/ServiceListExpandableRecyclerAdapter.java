/*
 * Shows a product list as a RecyclerView of section header rows and product rows, where each
 * section can be collapsed and each product can be marked as selected. All rows sit in one flat
 * list, held in a static field, and each header's products follow it as consecutive CHILD rows. A
 * row's getHeader value picks both its view type and its holder class. Tapping a header moves the
 * product rows after it into that header's invisibleChildren list, or puts them back, then
 * refreshes the whole list and turns the arrow icon. Tapping a product row flips its select flag
 * and selection overlay, then calls PickupDetailActivity.checkMenu. Because the list and context
 * are static, building a new adapter replaces the data seen by any earlier instance.
 */
package com.fenmero.shop.adapter;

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
import com.fenmero.pickup.PickupDetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @see RecyclerView.Adapter
 */

public class ServiceListExpandableRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by the constructor; the holders use it to load fonts and binding uses it for resources
     * and Glide.
     */
    static Context ctx;
    /**
     * The caller's list object itself, not a copy, so collapsing and expanding sections edits the
     * caller's list in place.
     */
    private static List<ProductData> items = null;

    private LayoutInflater mInflator;
    /**
     * Compared with ProductData.getHeader and also used directly as the two view types.
     */
    public static final int HEADER = 0;
    public static final int CHILD = 1;

    private SparseBooleanArray selectedItems;


    /**
     * Replaced with Glide.with(ctx) every time a row is bound.
     */
    public static RequestManager mGlideRequestManager;



    // Rotation angles of the expansion arrow icon
    final float INITIAL_POSITION = 0.0f;
    /**
     * setExpanded uses 180 degrees for an expanded section and 0 for a collapsed one.
     */
    final float ROTATED_POSITION = 180f;
    String server;

    /**
     * Only data is checked for null; a null data list throws IllegalArgumentException before any
     * field is set.
     */
    public ServiceListExpandableRecyclerAdapter(Context ctx, ArrayList<ProductData> data) {

        if (data == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.ctx = ctx;
        this.items = data;
        selectedItems = new SparseBooleanArray();
    }

    public ProductData getItem(int pos){
        return items.get(pos);
    }
    /**
     * Checks the visible rows in order and, for each row, its hidden children, so products inside
     * collapsed sections are found too. Returns the first match, or null when nothing matches or
     * the list is empty.
     */
    public ProductData getItemByProductId(int id){
        ProductData pdata = null;
        for(int i=0;i<items.size();i++){
            if(items.get(i).getProductId() == id){
                pdata = items.get(i);
                return pdata;
            }
            if(items.get(i).invisibleChildren != null){
                for( int j = 0; j< items.get(i).invisibleChildren.size();j++){
                    if(items.get(i).invisibleChildren.get(j).getProductId() == id){
                        return items.get(i).invisibleChildren.get(j);
                    }
                }
            }
        }
        return pdata;
    }

    // Determines the appropriate ViewType according to the sections added to the Adapter
    @Override
    public int getItemViewType(int position) {
        // A value other than HEADER or CHILD makes onCreateViewHolder return null for that row.
        return items.get(position).getHeader();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        switch (viewType) {
            case HEADER: {
                // Inflating Header view
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product_header, parent, false);
                return new MenuHeaderViewHolder(itemView);
            }
            case CHILD: {
                // Inflating child view
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product, parent, false);
                return new MenuViewHolder(itemView);
            }
            default: return null;
        }


    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {



        final ProductData item = items.get(position);
        // A null row is skipped and its holder keeps whatever it showed before.
        if (item != null) {
            try {

                // Refreshed on each bind; the CHILD branch below loads images through it.
                mGlideRequestManager= Glide.with(ctx);

                switch (item.getHeader()) {
                    case HEADER:
                        final MenuHeaderViewHolder itemController = (MenuHeaderViewHolder) holder;
                        itemController.productData = item;
                        itemController.item_menu_header_tv.setText(""+item.getProductTypeName());
                        // Only the first row hides its top divider.
                        if(position == 0 ) itemController.top_bar.setVisibility(View.GONE);
                        else itemController.top_bar.setVisibility(View.VISIBLE);

                        itemController.item_menu_header.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A null invisibleChildren means the section is expanded, so this
                                // tap collapses it; a non-null list, even an empty one, means it
                                // is collapsed.
                                if (item.invisibleChildren == null) {
                                    // collapse: move the following child rows into the header
                                    item.invisibleChildren = new ArrayList<ProductData>();
                                    // The index is looked up at click time because earlier toggles
                                    // of other sections shift rows. If the header is not in the
                                    // list, indexOf gives -1.
                                    int pos = items.indexOf(itemController.productData);

                                    // Children are the contiguous CHILD rows after their
                                    // header. Removal stops at the next header or at the end of
                                    // the list. For example, with [H, c1, c2, H2] and pos 0, index
                                    // 1 is removed twice, leaving [H, H2] with c1 and c2 hidden.
                                    while (items.size() > pos+1 && items.get(pos + 1).getHeader() == CHILD) {
                                        item.invisibleChildren.add(items.remove(pos + 1));
                                    }
                                    //rotate arrow
                                    itemController.bottom_bar.setVisibility(View.VISIBLE);
                                    notifyDataSetChanged();
                                    setExpanded(false,itemController.item_menu_header_iv );
                                } else {
                                    // expand: put the hidden child rows back after the header
                                    int pos = items.indexOf(itemController.productData);
                                    // For example, with [H, H2] and hidden c1, c2, pos is 0, so c1
                                    // goes in at 1 and c2 at 2, giving [H, c1, c2, H2] in their
                                    // original order.
                                    int index = pos + 1;
                                    for (Iterator<ProductData> it = item.invisibleChildren.iterator(); it.hasNext(); ) {
                                        items.add(index, it.next());
                                        index++;
                                    }
                                    //rotate arrow
                                    itemController.bottom_bar.setVisibility(View.GONE);
                                    notifyDataSetChanged();
                                    setExpanded(true,itemController.item_menu_header_iv );
                                    // Clearing the list marks the section expanded, so the next
                                    // tap collapses it again.
                                    item.invisibleChildren = null;
                                }
                                // Runs one more full refresh after the current click handling
                                // returns to the thread's message loop.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                        break;

                    case CHILD:
                        final MenuViewHolder childController = (MenuViewHolder) holder;
                        childController.productData = item;

                        server = ctx.getResources().getString(R.string.server);
                        String serverimg = ctx.getResources().getString(R.string.img_server);

                        // The URL is the img_server resource string, then a fixed upload path,
                        // then the product's image name. thumbnail(0.05f) first shows a copy at 5
                        // percent of full size while the full image loads.
                        mGlideRequestManager.load(serverimg + "/static/uploaded/product_main_photo/" + item.getImg()).thumbnail(0.05f).into(childController.menu_iv);

                        final RelativeLayout selector = childController.menu_selector;

                        childController.item_menu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The overlay's visibility is the current state. item and
                                // productData are the same object, so both setSelect calls set one
                                // flag.
                                if(selector.getVisibility() == View.VISIBLE ){
                                    selector.setVisibility(View.GONE);
                                    item.setSelect(false);
                                    childController.productData.setSelect(false);
                                }
                                else {
                                    selector.setVisibility(View.VISIBLE);
                                    item.setSelect(true);
                                    childController.productData.setSelect(true);
                                }
                                PickupDetailActivity.checkMenu();
                            }
                        });
                        // Holders are recycled, so the overlay is restored from the stored flag on
                        // every bind instead of being kept from the last tap.
                        if(item.getSelect()){
                            childController.menu_selector.setVisibility(View.VISIBLE);
                        }
                        else
                            childController.menu_selector.setVisibility(View.GONE);
                        childController.menu_name.setText(item.getName());
                        childController.menu_detail.setText(item.getDescription());
                        // Groups thousands with no decimals, for example 12500 becomes "12,500ks".
                        DecimalFormat df = new DecimalFormat("#,###");
                        childController.menu_price.setText(df.format(item.getPrice())+"ks");

                        break;
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }


        }
    }
    /**
     * Puts p's hidden children back after the row held by mh, sets the arrow to expanded and
     * clears p.invisibleChildren. When p has no hidden children, an empty list is made so nothing
     * is inserted. The insert point comes from mh.productData, not from p.
     */
    public void headerInit(ProductData p,MenuHeaderViewHolder mh ){
        try {
            int pos = items.indexOf(mh.productData);
            int index = pos + 1;
            if(p.invisibleChildren == null){
                p.invisibleChildren = new ArrayList<ProductData>();
            }
            for (Iterator<ProductData> it = p.invisibleChildren.iterator(); it.hasNext(); ) {

                items.add(index, it.next());
                index++;
            }
            //rotate arrow
            notifyDataSetChanged();
            setExpanded(true,mh.item_menu_header_iv);
            p.invisibleChildren = null;
        }
        catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Holder for section header rows; productData is set on every bind so the click handler can
     * find the header's current position.
     */
    public class MenuHeaderViewHolder extends ItemViewHolder {
        public ProductData productData;

        LinearLayout item_menu_header;
        View top_bar,bottom_bar;
        TextView item_menu_header_tv;
        ImageView item_menu_header_iv;

        public MenuHeaderViewHolder(View itemView) {
            super(itemView);
            item_menu_header = (LinearLayout)itemView.findViewById(R.id.item_menu_header);
            top_bar=(View)itemView.findViewById(R.id.top_bar);
            bottom_bar=(View)itemView.findViewById(R.id.bottom_bar);
            item_menu_header_tv = (TextView)itemView.findViewById(R.id.item_menu_header_tv);
            item_menu_header_iv = (ImageView)itemView.findViewById(R.id.item_menu_header_iv);

            // The font is read from assets each time a holder is created.
            Typeface face= Typeface.createFromAsset(ctx.getResources().getAssets(),"FiraSans-Light.ttf");
            item_menu_header_tv.setTypeface(face);

        }
    }

    /**
     * Sets the arrow angle at once with no animation. setRotation exists only from API 11, so
     * older devices keep the arrow unchanged.
     */
    public void setExpanded(boolean isExpanded, ImageView iv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isExpanded) {
                iv.setRotation(ROTATED_POSITION);
            } else {
                iv.setRotation(INITIAL_POSITION);
            }
        }
    }

    /**
     * Animates the arrow around its centre for 200 ms. Expanding turns it from 0 to -180 degrees
     * and collapsing turns it from 180 back to 0.
     */
    public void onExpansionToggled(boolean expanded, ImageView iv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotateAnimation;
            if (expanded) {
                rotateAnimation = new RotateAnimation(INITIAL_POSITION,
                        -1 * ROTATED_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setDuration(200);
            // Keeps the final angle on screen after the animation ends instead of snapping back.
            rotateAnimation.setFillAfter(true);
            iv.startAnimation(rotateAnimation);
        }
    }

    /**
     * Holder for product rows, with the image, text fields and the selection overlay.
     */
    public class MenuViewHolder extends ItemViewHolder {
        public ProductData productData;
        RelativeLayout item_menu;
        ImageView menu_iv;
        TextView menu_name,menu_type,menu_price,menu_detail;
        RelativeLayout menu_selector;


        public MenuViewHolder(final View itemView) {
            super(itemView);

            item_menu = (RelativeLayout) itemView.findViewById(R.id.item_menu);
            menu_iv = (ImageView) itemView.findViewById(R.id.menu_iv);
            menu_name = (TextView) itemView.findViewById(R.id.menu_name);
            menu_type = (TextView) itemView.findViewById(R.id.menu_type);
            menu_price = (TextView) itemView.findViewById(R.id.menu_price);
            menu_detail = (TextView) itemView.findViewById(R.id.menu_detail);
            menu_selector = (RelativeLayout)itemView.findViewById(R.id.menu_selector);

            Typeface face= Typeface.createFromAsset(ctx.getResources().getAssets(),"FiraSans-Light.ttf");
            menu_name.setTypeface(face);
            menu_type.setTypeface(face);
            menu_price.setTypeface(face);
            menu_detail.setTypeface(face);


        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts only the visible rows; children hidden inside collapsed headers are not included.
        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);

        }


    }

    public static void setSelect(int pos){
    }

}
