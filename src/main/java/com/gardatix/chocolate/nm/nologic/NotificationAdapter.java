package com.gardatix.chocolate.nm.nologic;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The RecyclerView adapter of the notification list. Its rows are NotificationAdapter2's, which
 * inflates a row once and binds it again for each position.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final NotificationAdapter2 rows;

    public NotificationAdapter(Context context, AppStateListener callback, List<NotificationItem> notifications, int layoutType) {
        rows = new NotificationAdapter2(context, callback, notifications, layoutType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(rows.getView(0, null, parent)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        rows.getView(position, holder.itemView, null);
    }

    @Override
    public int getItemCount() {
        return rows.getCount();
    }
}
