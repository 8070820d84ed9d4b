/*
 * Turns a list of DownloadItem values into RecyclerView rows. Each holder inflates item_download
 * and keeps its title and size views. Each bind fills those views and attaches a click listener.
 * The listener sends an ACTION_VIEW intent for the item's file and picks the MIME type from the
 * path's suffix.
 */
package com.teltatra.insdownload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Rows of the saved files list. It holds the caller's list itself, so the caller changes that list
 * in place and calls notifyDataSetChanged. A tap opens the file in a viewer through its file:// Uri.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private final Context context;
    private final List<DownloadItem> items;

    public ItemAdapter(Context context, List<DownloadItem> items) {
        this.context = context;
        this.items = items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView sizeText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.itemTitle);
            sizeText = itemView.findViewById(R.id.itemSize);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the row layout's own layout params take effect.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the anonymous listener can capture it; the listener keeps this item rather than
        // the position, so a tap opens whatever item was bound last.
        final DownloadItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.sizeText.setText(item.getSize());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(item.getPath())), item.getPath().endsWith(".mp4") ? "video/*" : "image/*");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
