/*
 * Opens each section with no saved list and expects exactly not-loaded, expanded and saved, in
 * that order, with row titles matching the title array. After closing, the saved file must exist,
 * and a second open must load it without expanding.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The section shows its tracks, expanded from its arrays and saved, then loaded. */
public class PlaylistJobTest extends SectionJobs {
  public PlaylistJobTest(Sections.Section section) {
    super(section);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.everySection(false);
  }

  @Test
  public void expandsSavesThenLoadsTheSavedList() {
    open();
    host.await("the save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    // Exact list equality also rules out any ERROR or LOADED broadcast during the first open.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.broadcasts);
    String[] titles = array("_track_titles");
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
    }
    close();
    assertTrue(host.app.getFileStreamPath(section.name() + "_playlist.json").exists());

    // Cleared so the checks below see only the second open's broadcasts.
    host.broadcasts.clear();
    open();
    host.await("the load", () -> host.broadcasts.contains("PLAYLIST_LOADED"));
    assertFalse(host.broadcasts.contains("PLAYLIST_NOT_LOADED"));
    assertFalse(host.broadcasts.contains("PLAYLIST_EXPANDED"));
  }
}
