package com.torromex.rupee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;

/**
 * A small star shop inside another screen: a title over the list of the shop's packs. The list is
 * the RecyclerView with id fragment_shop_recycler_view; the screen that holds this view finds it
 * by that id and gives it a ShopMarketRecyclerAdapterMini. A layout may put that RecyclerView
 * inside this view itself; otherwise one is added.
 */
public class MiniShop extends LinearLayout {
    private final TextView titleView;

    public MiniShop(Context context) {
        this(context, null);
    }

    public MiniShop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniShop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (findViewById(R.id.fragment_shop_recycler_view) == null) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setId(R.id.fragment_shop_recycler_view);
            addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
