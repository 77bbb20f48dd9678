package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

/** Job 2: the section shows its tracks, expanded from its arrays and saved, then loaded. */
public class PlaylistJobTest extends SectionJobs {
  public PlaylistJobTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void expandsSavesThenLoadsTheSavedList() {
    open();
    host.await("the save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.broadcasts);
    String[] titles = array("_track_titles");
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
    }
    close();
    assertTrue(host.app.getFileStreamPath(section.name() + "_playlist.json").exists());

    host.broadcasts.clear();
    open();
    host.await("the load", () -> host.broadcasts.contains("PLAYLIST_LOADED"));
    assertEquals("PLAYLIST_LOADED", host.broadcasts.get(0));
    assertTrue(!host.broadcasts.contains("PLAYLIST_EXPANDED"));
  }
}
