/*
 * Shows a product list as one flat RecyclerView of header rows and child rows. Each row's view
 * type and layout come from its getHeader value. Collapsing a header moves the child rows that
 * follow it out of the shared list and into that header's invisibleChildren, and expanding puts
 * them back, so positions shift whenever a group changes state. The list and the context are
 * static, so every instance and both holder classes read whatever the last constructor stored.
 * Tapping a child flips its select flag and its selector overlay, may show a popup, and then calls
 * DetailActivity.checkMenu.
 */
package com.fenmero.shop.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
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
import com.fenmero.shop.DetailActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductListExpandableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * HEADER and CHILD serve both as the view types returned by getItemViewType and as the
     * getHeader values that the bind and collapse code compare against.
     */
    public static final int HEADER = 0;
    public static final int CHILD = 1;
    static Context ctx;
    String server;
    public static RequestManager mGlideRequestManager;
    private LayoutInflater mInflator;
    public static void setSelect(int pos)
    {
    }
    /**
     * Arrow rotations in degrees: setExpanded uses 180 for an expanded header and 0 for a
     * collapsed one.
     */
    final float INITIAL_POSITION = 0.0f;
    final float ROTATED_POSITION = 180f;
    private SparseBooleanArray selectedItems;
    /**
     * Flat list of visible rows only; hidden children live in their header's invisibleChildren, so
     * positions and getItemCount count visible rows only.
     */
    private static List<ProductData> items;

    /**
     * The position is an index into the visible list, so the same index can return a different
     * product after a collapse or expand.
     */
    public ProductData getItem(int pos) {
        return items.get(pos);
    }
    /**
     * Scans the visible rows in order and returns the first row whose id matches. For a row that
     * does not match but holds hidden children, it also checks those children. It returns null if
     * nothing matches. Example: with [H, C5] visible and another header hiding [C7], asking for 7
     * passes H and C5 and then finds C7 inside the collapsed header.
     */
    public ProductData getItemByProductId(int productId) {
        for(int i=0; i<items.size(); i++) {
            if (items.get(i).getProductId() == productId) {
                return items.get(i);
            } else if(items.get(i).invisibleChildren!=null){
                for(int j=0; j<items.get(i).invisibleChildren.size(); j++){
                    if(items.get(i).invisibleChildren.get(j).getProductId() == productId){
                        return items.get(i).invisibleChildren.get(j);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Any value other than HEADER or CHILD makes onCreateViewHolder return null.
        return items.get(position).getHeader();
    }
    /**
     * Rejects a null list, then stores the list reference itself in the static field, so collapse,
     * expand and the caller's own changes all act on the same list.
     */
    public ProductListExpandableRecyclerAdapter(Context ctx, ArrayList<ProductData> items) {
        if (items == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }

        this.ctx = ctx;
        this.items = items;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case (HEADER):
                v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_product_header, parent, false);
                return new MenuHeaderViewHolder(v);
            case (CHILD):
                v = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_product, parent, false);
                return new MenuViewHolder(v);
        }

        // Reached only for a view type other than HEADER or CHILD.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ProductData item = items.get(position);
        if (item != null) {
            try {
                // Fetched again from the static context on every bind and kept in a static field.
                mGlideRequestManager = Glide.with(ctx);
                switch (item.getHeader()) {
                    case (HEADER):
                        final MenuHeaderViewHolder headerController = (MenuHeaderViewHolder) holder;
                        headerController.productData = item;

                        headerController.item_menu_header_tv.setText("" + item.getProductTypeName());
                        // Holders are reused, so visibility is set again on every bind; only the
                        // first row has its top bar hidden.
                        if(position==0){
                            headerController.top_bar.setVisibility(View.GONE);
                        } else {
                            headerController.top_bar.setVisibility(View.VISIBLE);
                        }
                        // A recycled holder may carry another header's state, so the bottom bar and
                        // the arrow follow this header's: collapsed while it holds hidden children.
                        headerController.bottom_bar.setVisibility(item.invisibleChildren == null ? View.GONE : View.VISIBLE);
                        // The flag is true when nothing is hidden, so an expanded header gets the
                        // 180-degree arrow and a collapsed one gets 0.
                        setExpanded(item.invisibleChildren == null, headerController.item_menu_header_iv);

                        // The listener is set again on each bind and captures this row's item, so
                        // a reused holder always acts on the header it was bound to last.
                        headerController.item_menu_header.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.invisibleChildren == null) {
                                    // collapse: move the following child rows into the header
                                    item.invisibleChildren = new ArrayList<ProductData>();
                                    // Looks the header up by equality in the current list, because
                                    // its position may have moved since binding.
                                    int pos = items.indexOf(headerController.productData);
                                    // Moves rows while the next one is a CHILD, stopping at the
                                    // next header or at the end of the list. Example: with [H0,
                                    // C1, C2, H3] and a tap on H0, pos is 0, and C1 then C2 are
                                    // removed from index 1, giving invisibleChildren [C1, C2] and
                                    // the list [H0, H3].
                                    while (items.size() > pos + 1 && items.get(pos + 1).getHeader() == CHILD) {
                                        item.invisibleChildren.add(items.remove(pos + 1));
                                    }

                                    headerController.bottom_bar.setVisibility(View.VISIBLE);
                                    notifyDataSetChanged();

                                    setExpanded(false, headerController.item_menu_header_iv);
                                } else {
                                    // expand: put the hidden children back below the header
                                    int pos = items.indexOf(headerController.productData);
                                    int index = pos +1;
                                    // Inserting at an index that grows by one each time keeps the
                                    // children in their original order directly below the header.
                                    for (ProductData i : item.invisibleChildren) {
                                        items.add(index, i);
                                        index++;
                                    }

                                    headerController.bottom_bar.setVisibility(View.GONE);
                                    notifyDataSetChanged();

                                    setExpanded(true, headerController.item_menu_header_iv);
                                    // Cleared after the insert, so the next bind and the next tap
                                    // see this header as expanded.
                                    item.invisibleChildren = null;
                                }

                                // Queues one more full refresh on this thread's looper, to run
                                // after the current click handling returns.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                        break;
                    case (CHILD):
                        final MenuViewHolder childController = (MenuViewHolder) holder;
                        childController.productData = item;


                        server = ctx.getResources().getString(R.string.server);
                        String img_server = ctx.getResources().getString(R.string.img_server);


                        // The image URL joins the image server string, a fixed upload path and the
                        // product's image name. thumbnail(0.05f) first shows a copy at five
                        // percent of full size while the full image loads.
                        mGlideRequestManager.load(img_server+"/static/uploaded/product_main_photo/"+item.getImg()).thumbnail(0.05f).into(childController.menu_iv);

                        final RelativeLayout selector = childController.menu_selector;

                        childController.item_menu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The selector's visibility, not the stored flag, decides which
                                // way the toggle goes; the block below resets visibility from
                                // getSelect on each bind, so the two agree.
                                if(selector.getVisibility()==View.VISIBLE){
                                    selector.setVisibility(View.GONE);
                                    item.setSelect(false);

                                    childController.productData.setSelect(false);
                                } else {
                                    selector.setVisibility(View.VISIBLE);
                                    item.setSelect(true);
                                    childController.productData.setSelect(true);

                                    // Shows a popup only when the message is non-empty after
                                    // trimming and removing the text "null"; a message of "null"
                                    // or of spaces gives no popup.
                                    if(item.getPopupMessage().trim().replace("null","").length()>0) {
                                        popup("" + item.getPopupMessage());
                                    }
                                }
                                // Called after every toggle, in both directions.
                                DetailActivity.checkMenu();
                            }
                        });

                        if(item.getSelect()==true){
                            childController.menu_selector.setVisibility(View.VISIBLE);
                        } else {
                            childController.menu_selector.setVisibility(View.GONE);
                        }

                        childController.menu_name.setText(item.getName());
                        childController.menu_detail.setText(item.getDescription());

                        // Groups thousands with commas and shows no decimals, so a price of 12500
                        // is shown as "12,500ks".
                        DecimalFormat format = new DecimalFormat("#,###");
                        childController.menu_price.setText(format.format(item.getPrice()) + "ks");

                        break;
                }
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }

        }
    }
    /**
     * Shows msg in a dialog that cannot be dismissed by back or by an outside tap, only by its OK
     * button, whose handler adds nothing to the default close.
     */
    public void popup(String msg){

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK, I got it.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog alert = builder.create();
        // Styling runs in onShow because the button and the message view can be looked up only
        // once the dialog is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.orange));
                TextView tv  = (TextView) alert.findViewById(android.R.id.message);
                Typeface tf_lightFira = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Light.ttf");
                Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "FiraSans-Regular.ttf");
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(tf);
                tv.setTypeface(tf_lightFira);
                tv.setTextColor(Color.rgb(0,0,0));
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.blue_lightest)));
            }
        });
        // Set before show; the onShow listener then replaces it with the blue_lightest colour.
        alert.getWindow().setBackgroundDrawableResource(R.color.white);
        alert.show();
    }

    /**
     * Expands a header whatever its current state. It finds the insert position through
     * controller.productData rather than item, so both should be the same header. The arrow ends
     * at 180 degrees and invisibleChildren ends null. Unlike the tap path, it leaves bottom_bar as
     * it is.
     */
    public void headerInit(ProductData item, MenuHeaderViewHolder controller) {
        // Re-insert any hidden children below the header and show it expanded
        try {
            int pos = items.indexOf(controller.productData);
            int index = pos + 1;

            // A null list becomes an empty one, so the loop below inserts nothing and only the
            // refresh and the arrow change take effect.
            if (item.invisibleChildren == null) {
                item.invisibleChildren = new ArrayList<>();
            }
            for (ProductData i : item.invisibleChildren) {
                items.add(index, i);
                index++;

            }

            notifyDataSetChanged();
            setExpanded(true, controller.item_menu_header_iv);
            item.invisibleChildren = null;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the arrow angle at once with no animation. Below Honeycomb, where View.setRotation does
     * not exist, it does nothing.
     */
    public void setExpanded(boolean expanded, ImageView img) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if (expanded) {
                img.setRotation(ROTATED_POSITION);
            } else {
                img.setRotation(INITIAL_POSITION);
            }
        }
    }

    /**
     * Animates the arrow over 200 ms about its centre, from 0 to -180 when expanded is true and
     * otherwise from 180 back to 0. setFillAfter keeps the end angle after the animation finishes.
     * It runs only on Honeycomb and later.
     */
    public void onExpansionToggled(boolean expanded, ImageView img) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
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
            rotateAnimation.setFillAfter(true);
            img.startAnimation(rotateAnimation);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Common base for both row holders, so onCreateViewHolder can return either one.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class MenuViewHolder extends ItemViewHolder {
        /**
         * The product last bound to this holder, set in onBindViewHolder and read by the row's
         * click listener.
         */
        public ProductData productData;
        ImageView menu_iv;
        RelativeLayout menu_selector;
        TextView menu_price;
        TextView menu_name;
        TextView menu_type;
        TextView menu_detail;

        RelativeLayout item_menu;

        public MenuViewHolder(View itemView) {
            super(itemView);
            item_menu = (RelativeLayout) itemView.findViewById(R.id.item_menu);
            menu_iv = (ImageView)itemView.findViewById(R.id.menu_iv);
            menu_price = (TextView) itemView.findViewById(R.id.menu_price);
            menu_name = (TextView)itemView.findViewById(R.id.menu_name);
            menu_type = (TextView)itemView.findViewById(R.id.menu_type);
            menu_detail = (TextView)itemView.findViewById(R.id.menu_detail);

            menu_selector = (RelativeLayout)itemView.findViewById(R.id.menu_selector);

            // The font is loaded from assets each time a holder is created.
            Typeface tf_lightFira = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            menu_name.setTypeface(tf_lightFira);
            menu_type.setTypeface(tf_lightFira);
            menu_price.setTypeface(tf_lightFira);
            menu_detail.setTypeface(tf_lightFira);
        }
    }
    public class MenuHeaderViewHolder extends ItemViewHolder {
        /**
         * The header last bound here; the collapse and expand code uses it to find the header's
         * current position in the list.
         */
        public ProductData productData;
        LinearLayout item_menu_header;

        View top_bar;
        View bottom_bar;

        ImageView item_menu_header_iv;
        TextView item_menu_header_tv;

        public MenuHeaderViewHolder(View itemView) {
            super(itemView);
            item_menu_header = (LinearLayout)itemView.findViewById(R.id.item_menu_header);

            top_bar = (View)itemView.findViewById(R.id.top_bar);
            bottom_bar = (View)itemView.findViewById(R.id.bottom_bar);

            item_menu_header_tv = (TextView)itemView.findViewById(R.id.item_menu_header_tv);
            item_menu_header_iv = (ImageView)itemView.findViewById(R.id.item_menu_header_iv);
            Typeface tf_lightFira = Typeface.createFromAsset(ctx.getResources().getAssets(), "FiraSans-Light.ttf");
            item_menu_header_tv.setTypeface(tf_lightFira);
        }
    }
}
