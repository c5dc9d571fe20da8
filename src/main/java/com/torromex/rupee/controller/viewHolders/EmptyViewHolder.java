package com.torromex.rupee.controller.viewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for rows that bind nothing: spacers, mock rows and the referral row.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
