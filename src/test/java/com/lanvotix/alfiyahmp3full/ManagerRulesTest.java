/*
 * Runs the playlist manager of every section, including those with showsTrackInfo off, through
 * three cases: a corrupt saved list, a list more than a day old, and a load started after a
 * cancel. Each case checks the broadcasts it produces.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The playlist manager's error paths, in every section: old, broken and cancelled work. */
public class ManagerRulesTest extends SectionJobs {
  public ManagerRulesTest(Sections.Section section) {
    super(section);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.everySection(false);
  }

  @Test
  public void staleOrBrokenSavedListsAreExpandedAgain() throws Exception {
    // Writes unreadable JSON to the file where the section's list is kept, before the activity
    // starts.
    File saved = host.app.getFileStreamPath(section.name() + "_playlist.json");
    try (FileOutputStream out = new FileOutputStream(saved)) {
      out.write("{ not a playlist".getBytes("UTF-8"));
    }
    open();
    host.await("the save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    // The broken file must first be reported as not loaded; expansion then saves a fresh list.
    assertEquals("PLAYLIST_NOT_LOADED", host.broadcasts.get(0));
    close();

    // A save the closed screen started may still land; the file is aged once it has.
    long old = System.currentTimeMillis() - 2 * 86400000L;
    // Repeats for up to five rounds while a late save keeps bumping the file's time; the
    // one-second margin accepts a stored time slightly off the one that was set.
    for (int tries = 0; tries < 5 && saved.lastModified() > old + 1000; tries++) {
      assertTrue(saved.setLastModified(old));
      host.settle();
    }
    host.broadcasts.clear();
    open();
    host.await("the save", () -> host.broadcasts.contains("PLAYLIST_SAVED"));
    assertFalse("a day-old list is not loaded", host.broadcasts.contains("PLAYLIST_LOADED"));
    assertTrue(host.broadcasts.contains("PLAYLIST_EXPANDED"));
  }

  @Test
  public void cancelledLoadIsReportedAsAnError() throws Exception {
    Class<?> manager = Class.forName(section.activity.getName() + "_PlaylistManager");
    String prefix = section.managerPrefix;
    // CANCEL is queued before LOAD, so the load is delivered after a cancel and must end in an
    // ERROR broadcast.
    host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
    Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager);
    // The extra key drops the section name from the prefix: for example
    // com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager. becomes
    // com.lanvotix.alfiyahmp3full.PlaylistManager.extra.FILENAME.
    load.putExtra(prefix.replace(section.name() + ".", "") + "extra.FILENAME", section.name() + "_playlist.json");
    host.app.startService(load);
    host.await("the error", () -> host.broadcasts.contains("ERROR"));
  }
}
