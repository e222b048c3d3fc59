/*
 * Fills each row of a playlist list from the Playlist, marking the current track in bold and
 * hiding an empty description. Row taps go to the ItemClickListener. A long press first lets the
 * ContextMenuCreator add the screen's items, then appends this adapter's items. The adapter's
 * items are grouped by the GROUP_ constants and carry the row position as their item id, so the
 * screen's onContextItemSelected can recover the action from the group and the track from the id.
 * Play is always offered. Pause and stop are added only for the current track, the four cache
 * actions only for cacheable items, and reset for either case.
 */
package velsazo.insurance.faqoflam.net;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: a tap plays the track, a long press opens its context
 * menu. The screen adds its own items to the menu; the adapter adds play, the current track's
 * controls and the cache actions, with the row position as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own items, so the screen's items come first in the menu.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The groups the screens' onContextItemSelected handles.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null; the count is then 0 and getItem returns null, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise the lookup is left to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false to inflate lets the RecyclerView attach the row itself, with the parent's
        // layout params applied.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null family keeps the TextView's current typeface and only switches its style.
        holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not at bind time, so it follows rows moved since
            // binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position becomes each item's id, which is how the handler finds the track.
            int position = getAdapterPosition();
            menuCreator.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            // Without a playlist the screen's items still stay in the menu, but none of the
            // adapter's are added.
            if (item == null) {
                return;
            }
            menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            if (playlist.isCurrentTrack(position)) {
                menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (item.isCacheable()) {
                menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            // Reset goes after the cache items, so it appears last in the menu.
            if (item.isCacheable() || playlist.isCurrentTrack(position)) {
                menu.add(GROUP_RESET, position, Menu.NONE, R.string.audio_context_menu_reset);
            }
        }
    }
}
