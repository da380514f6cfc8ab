package id.norlavan.lagubalioffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in a RecyclerView, in the row layout the screen passes (TextViews row_title
 * and row_description). The current track is shown with a bold title and an activated row. A tap
 * goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ItemContextListener fills; the chosen item reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The AudioItem at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // A track without a title shows its url, which for an asset is the file name.
        if ((title == null || title.length() == 0) && item != null) {
            title = item.url;
        }
        String description = item != null ? item.description : null;
        // The current row is taken from the playlist's index, so it must be redrawn whenever that
        // index moves.
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        holder.title.setText(title);
        // The typeface and the activated flag are set for both states because holders are reused
        // for other rows.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }


    /**
     * Adds a downloadable track's cache entries to its row menu (groups 11-19, which the screens'
     * onContextItemSelected handles), as the track's cache state allows.
     */
    static void addCacheItems(ContextMenu menu, int position, CacheItem cached) {
        // STREAMING counts as playing, so a streamed track also gets pause, stop and rewind.
        boolean playing = cached.state == CacheItem.Status.PLAYING || cached.state == CacheItem.Status.STREAMING;
        boolean paused = cached.state == CacheItem.Status.PAUSED;
        // A queued or running download offers only a cancel. A downloaded track offers neither
        // download entry.
        if (cached.state == CacheItem.Status.QUEUED || cached.state == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // A single entry toggles. Group 16 pauses, 15 resumes a paused track, and 14 plays from
        // the stopped state.
        menu.add(playing ? 16 : paused ? 15 : 14, position, 0,
                playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind appears only when there is a position to go back from.
        if (playing || paused || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this row's context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes while the row is being removed or the data is being redrawn; the
            // tap is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                // The whole list is redrawn, because both the old and the new current rows change
                // their look.
                clickListener.onItemClick(position);
                // The listener may have made this track current.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextListener != null) {
                // The position becomes the item id of each cache entry, so onContextItemSelected
                // knows the row.
                contextListener.onItemContextMenu(menu, position);
            }
        }
    }
}
