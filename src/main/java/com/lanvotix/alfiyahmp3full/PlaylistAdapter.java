/*
 * Every count, row and current-row check is read from the held Playlist, and setPlaylist swaps it
 * and redraws everything. Holders are inflated once and bound many times, so binding resets every
 * view property it changes. Clicks and context menus pass the holder's position at event time to
 * the listeners given to the constructor.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, in the row layout the activity names. A row
 * shows the track title in R.id.title and its description in R.id.description; the current
 * track's row is activated and its title bold. A tap goes to the ItemClickListener, a long press
 * opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Gets the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Gets the menu being built for a long-pressed row and that row's adapter position, and adds
	 * its entries to that menu.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null or replaced later. Every read checks for null except binding, which runs only
	 * for positions below getItemCount and so never while it is null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because nothing is known about how the new playlist differs
		// from the old one.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if (holder.titleView != null) {
			String title = item.title;
			// A track whose title is null or empty shows its uri instead.
			holder.titleView.setText(title != null && title.length() > 0 ? title : item.uri);
			// Both typefaces are set explicitly because a recycled holder may still be bold from
			// an earlier current row.
			holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.descriptionView != null) {
			String description = item.description;
			boolean hasDescription = description != null && description.length() > 0;
			holder.descriptionView.setText(hasDescription ? description : "");
			// A missing description also clears the text, and GONE makes the row take no space for
			// it.
			holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(View itemView) {
			super(itemView);
			// Either view may be absent from the row layout, which leaves the field null; binding
			// checks for that.
			titleView = (TextView) itemView.findViewById(R.id.title);
			descriptionView = (TextView) itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so a row that has moved since binding reports
			// where it is now.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
