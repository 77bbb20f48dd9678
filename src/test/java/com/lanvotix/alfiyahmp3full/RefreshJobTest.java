package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 9: refresh expands the list again; go-to-current shows the playing track. */
public class RefreshJobTest extends SectionJobs {
  public RefreshJobTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void refreshReExpandsAndGoToCurrentFindsThePlayingTrack() {
    open();
    host.await("the first save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    host.broadcasts.clear();
    assertTrue(selectOption(R.id.refresh));
    host.await("the new expansion", () -> host.broadcasts.contains("PLAYLIST_EXPANDED"));
    assertEquals(array("_track_titles").length, rows());

    int last = rows() - 1;
    row(last).performClick();
    host.await("the last track playing", () -> player().isPlaying());
    list().scrollToPosition(0);
    layOut(100);
    assertTrue(selectOption(R.id.goto_current_track));
    host.settle();
    layOut(100);
    // A soundboard only says that it keeps no current track; the audio sections scroll to it.
    String toast = ShadowToast.getTextOfLatestToast();
    LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
    assertTrue(activity.getString(R.string.no_current_track).equals(toast)
        || layout.findFirstVisibleItemPosition() <= last && last <= layout.findLastVisibleItemPosition());
  }
}
