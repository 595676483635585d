/*
 * Checks that PlaylistAdapter rows show track text, mark the current track, and pass taps and long
 * presses on with their positions. The test class is both listeners and records each call in
 * order.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private final List<String> calls = new ArrayList<>();

    @Override
    public void onItemClick(int position) {
        calls.add("click " + position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        calls.add("menu " + position);
    }

    /**
     * The adapter gets this test as both the click listener and the context-menu listener.
     */
    private RecyclerView showRows(Playlist playlist) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1579230095_53b8370968_abed11c32c));
        activity.setContentView(recycler);
        // An explicit measure and layout to 320x400 creates the row view holders, so
        // findViewHolderForAdapterPosition finds them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 400);
        return recycler;
    }

    private static TextView title(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    @Test
    public void rowsShowTracksAndPassTapsAndLongPressesOn() {
        // The arguments are files, titles, descriptions and types; the second title is empty.
        Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"First", ""}, new String[] {"One", "Two"},
                        new String[] {"ASSET", "ASSET"}).build();
        // Index 1 is the current track, so only row 1 should be activated and have a bold title.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = showRows(playlist);

        assertEquals("First", title(recycler, 0).getText().toString());
        // A row with an empty title shows its file name instead.
        assertEquals("b.mp3", title(recycler, 1).getText().toString());
        TextView description = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_description);
        assertEquals("One", description.getText().toString());
        assertFalse(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
        // Only the BOLD bit of the style is compared, so any other style bits do not matter.
        assertEquals(Typeface.BOLD, title(recycler, 1).getTypeface().getStyle() & Typeface.BOLD);

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        recycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // A tap and a long press on row 1 both pass on position 1, in that order.
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
