/*
 * Feeds a RecyclerView from a Playlist, inflating each row from the layout resource passed in and
 * filling it from the playlist item and the shared audio cache. setPlaylist swaps the data and
 * redraws every row, while getItemCount and getItem treat a null playlist as empty. Each row
 * holder sends taps and context-menu requests to the two listeners, along with its current adapter
 * position.
 */
package com.selririx.lagunatal2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, the current-track indicator and the track's cache
 * state. A tap and a long press go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache index file that the screens use. */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private final String[] cacheStateTexts;
    private final String downloadedText;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // The array is indexed by CacheState ordinal, so it needs an entry for every state, in the
        // enum's order.
        this.cacheStateTexts = context.getResources().getStringArray(R.array.cache_state_texts);
        this.downloadedText = context.getString(R.string.cache_state_downloaded);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the new playlist may differ in both length and content.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is never null here, because a null playlist reports zero items and so
        // nothing is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the indicator's space, so rows with and without it stay aligned.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // The downloaded mark stands beside the state, which also follows the player, and the
        // stored playback position.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        // The text stays empty when there is no cache or the track is not in it, which also clears
        // text left over from a recycled row.
        String status = "";
        if (cache != null && cache.contains(item.uri)) {
            status = cacheStateTexts[cache.getState(item.uri).ordinal()];
            if (cache.isCached(item.uri)) {
                // With state text S and downloaded text D, a cached track reads "D · S"; if S is
                // empty, it reads just "D".
                status = status.length() > 0 ? downloadedText + " · " + status : downloadedText;
            }
            int progress = cache.getItem(item.uri).progress;
            // A stored position of zero adds nothing, so unplayed tracks show no time.
            if (progress > 0) {
                status = status.length() > 0 ? status + " · " + TimeFormatter.format(progress) : TimeFormatter.format(progress);
            }
        }
        holder.status.setText(status);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final View indicator;
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            indicator = row.findViewById(R.id.indicator);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while updates are pending,
            // so the listener may receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
