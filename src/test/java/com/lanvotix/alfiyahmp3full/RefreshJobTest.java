/*
 * Selects refresh and expects a new PLAYLIST_EXPANDED with the full row count. It then plays the
 * last row and scrolls to the top of a 100-pixel-high list so that row is off screen.
 * Go-to-current must bring it back into view.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;

/** Refresh expands the list again; go-to-current shows the playing track. */
public class RefreshJobTest extends SectionJobs {
  public RefreshJobTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void refreshReExpandsAndGoToCurrentFindsThePlayingTrack() {
    open();
    host.await("the first save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    // Cleared so the wait below needs an expansion caused by refresh, not one left over from the
    // first open.
    host.broadcasts.clear();
    assertTrue(selectOption(R.id.refresh));
    host.await("the new expansion", () -> host.broadcasts.contains("PLAYLIST_EXPANDED"));
    assertEquals(array("_track_titles").length, rows());

    int last = rows() - 1;
    row(last).performClick();
    host.await("the last track playing", () -> player().isPlaying());
    list().scrollToPosition(0);
    // The small window keeps the last row out of view, which the next assertion checks before
    // go-to-current is tried.
    layOut(100);
    LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
    assertTrue(last > layout.findLastVisibleItemPosition());
    assertTrue(selectOption(R.id.goto_current_track));
    layOut(100);
    assertTrue(layout.findFirstVisibleItemPosition() <= last && last <= layout.findLastVisibleItemPosition());
  }
}
