/*
 * Binds a Playlist's episodes to RecyclerView rows. Each row shows the title and, when a
 * PlaylistObserver host is set, a cache status text from it; the row at the playlist's current
 * index is activated. The ViewHolder routes taps and long presses to the two listener interfaces
 * with the row's adapter position. setPlaylist and setCacheHost swap the data source and redraw
 * every row.
 */
package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per episode: its title and, while a cache host is set, its cache status. The row
 * of the playlist's current episode is activated.
 * A tap reports the position to the EpisodeClickListener; a long press opens the item's context
 * menu, filled by the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * May be null; status text is then hidden on every row.
     */
    private PlaylistObserver host;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, PlaylistObserver host) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.host = host;
    }

    /**
     * Redraws every row, since the items and the current index may all differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Passing null hides the status line on all rows at the next bind.
     */
    public void setCacheHost(PlaylistObserver host) {
        this.host = host;
        notifyDataSetChanged();
    }

    /** The episode at the position, or null outside the list. */
    public AudioItem getItem(int position) {
        // A null playlist counts as empty, which also makes getItemCount 0.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item binds as an empty title with no status instead of failing.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String status = "";
        if (host != null && item != null) {
            // The host maps the episode's uri to a status that renders its own text.
            status = host.getStatus(item.uri).getDisplayText(context);
        }
        holder.status.setText(status);
        // Empty text collapses the status view with GONE, so the row shrinks to the title alone.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        // The playlist's current episode, which Play starts, shows as selected.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            status = (TextView) itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then opens its context menu, whose
            // choices reach the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's item is removed
            // or an update is pending, so the listener may receive -1.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule applies here; the listener fills the menu for that position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
