/*
 * Gives every row of one RecyclerView a shared click listener and turns each click into a callback
 * with the row's adapter position and view type. The constructor registers for child attach
 * events, and every attached child gets this object as its click listener. This covers recycled
 * rows as they come back on screen.
 */
package com.gardatix.chocolate.nm.nologic;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gardatix.chocolate.nm.premium.R;

/**
 * Reports a tap on a row of a RecyclerView. It keeps itself in the view's tag item_click_support,
 * so that it can be found again.
 */
public class ItemClickSupport implements RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v, int type);
    }

    public ItemClickListener itemClickListener;
    private final RecyclerView recyclerView;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag keeps this object reachable from the RecyclerView for as long as the view lives.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
        // NO_POSITION is skipped, for instance for a row being removed, so the listener never gets
        // an invalid position.
        if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v, holder.getItemViewType());
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
