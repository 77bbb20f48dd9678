/*
 * Runs once for each section passed to the constructor, using the host, activity and helpers from
 * SectionJobs. It picks the track whose _track_types entry is "url" and selects the group 12
 * action, then waits for the cached file and for the cache service to leave the foreground. It
 * then checks that a second request leaves it stopped. Playing the row must use the local copy,
 * and the group 19 action must remove both the file and the map entry.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.view.MenuItem;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** A track downloads for offline use, play takes the copy, and the copy is deleted. */
public class CacheJobTest extends SectionJobs {
  public CacheJobTest(Sections.Section section) {
    super(section);
  }

  /** The row's context menu entry of a group, or an item of that group where the menu has none. */
  private MenuItem action(int position, int group) {
    ContextMenu menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    return item;
  }

  @Test
  public void downloadsPlaysTheCopyAndDeletesIt() {
    open();
    // indexOf gives -1 when the section has no url track, and the array lookup below then throws.
    int url = Arrays.asList(array("_track_types")).indexOf("url");
    String uri = array("_track_files")[url];
    AudioCacheService cache = host.service(AudioCacheService.class);
    activity.onContextItemSelected(action(url, 12));
    // Both the map entry and the file on disk must exist before the download counts as finished.
    host.await("the download", () -> cache.isInCache(uri) && new File(cache.getFilePath(uri)).exists());
    File copy = new File(cache.getFilePath(uri));
    host.await("the download notification gone", () -> shadowOf(cache).isForegroundStopped());
    // The second request must not bring the service back to the foreground, which shows that an
    // existing copy starts no new download.
    activity.onContextItemSelected(action(url, 12));
    host.settle();
    assertTrue("a copy already there shows no download", shadowOf(cache).isForegroundStopped());

    row(url).performClick();
    host.await("the copy playing", () -> player().isPlaying());
    // A player that is playing but not streaming shows that the cached file was used.
    assertFalse("plays the copy, not the stream", player().isStreaming());
    selectOption(R.id.stop);
    host.await("stop", () -> player().isStopped());

    activity.onContextItemSelected(action(url, 19));
    // Both the file and the map entry must be gone.
    host.await("the delete", () -> !copy.exists() && !cache.isInCache(uri));
  }
}
