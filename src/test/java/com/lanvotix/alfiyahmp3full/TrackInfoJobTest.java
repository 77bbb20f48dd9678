/*
 * Asks each section for the info dialog of three tracks, picked by type: an asset, a URL and a
 * stream. It then checks the texts the dialog shows. Metadata is registered with Robolectric's
 * fake retriever before any dialog opens. info opens the section, picks the info entry from the
 * track's context menu and waits for the dialog. It then reads five fields and closes the section,
 * so each call begins on a new screen.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.HashMap;

import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info shows an asset's tags, a URL's tags and a stream's SHOUTcast status. */
public class TrackInfoJobTest extends SectionJobs {
  public TrackInfoJobTest(Sections.Section section) {
    super(section);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.everySection(true);
  }

  private int indexOfType(String type) {
    // Gives -1 when the type is not listed, and using -1 as a track index then fails.
    return java.util.Arrays.asList(array("_track_types")).indexOf(type);
  }

  /**
   * Opens the section and asks for a track's info from its context menu, or through the same
   * menu group where the menu has no entry. Each ask has a fresh screen: Robolectric prepares a
   * managed dialog only when it creates it.
   */
  private String info(int position) {
    open();
    ContextMenu menu = contextMenu(position);
    MenuItem infoItem = null;
    for (int i = 0; i < menu.size(); i++) {
      // The info entry is found by its group, 6, not by its title. If several items share that
      // group, the last one is used.
      if (menu.getItem(i).getGroupId() == 6) {
        infoItem = menu.getItem(i);
      }
    }
    // When the menu has no group-6 entry, a fake item with the position as its id and group 6 is
    // sent instead.
    if (infoItem == null) {
      RoboMenuItem item = new RoboMenuItem(position);
      item.setGroupId(6);
      infoItem = item;
    }
    activity.onContextItemSelected(infoItem);
    // Waits until the latest dialog is showing and its title starts with this track's title. A
    // dialog left over from an earlier call therefore does not count.
    host.await("the info dialog", () -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.title_text);
      return title != null && dialog.isShowing()
          && title.getText().toString().startsWith(array("_track_titles")[position]);
    });
    Dialog dialog = ShadowDialog.getLatestDialog();
    StringBuilder text = new StringBuilder();
    // Joins the title, artist, album, year and SHOUTcast fields, one per line, so a single
    // contains check covers any of them.
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
      text.append(((TextView) dialog.findViewById(id)).getText()).append('\n');
    }
    close();
    return text.toString();
  }

  @Test
  public void showsAssetTagsUrlTagsAndStreamStatus() throws Exception {
    // With this transform, a descriptor source is keyed as asset@ plus its offset. Metadata added
    // here for the asset's descriptor then matches when the same asset is opened at the same
    // offset later.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    int asset = indexOfType("asset");
    open();
    // The playlist folder can only be read with the section open. Closing it afterwards lets info
    // open a new screen.
    String folder = player().getPlaylist().folder;
    close();
    try (AssetFileDescriptor fd = host.app.getAssets().openFd(folder + "/" + array("_track_files")[asset])) {
      ShadowMediaMetadataRetriever.addMetadata(
          DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
          MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ibn Malik");
    }
    int url = indexOfType("url");
    // A URL source is keyed by the string together with its headers; an empty map is used here.
    ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource(array("_track_files")[url], new HashMap<String, String>()),
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Alfiyah recitals");

    String assetInfo = info(asset);
    assertTrue(assetInfo, assetInfo.contains("Ibn Malik"));
    String urlInfo = info(url);
    assertTrue(urlInfo, urlInfo.contains("Alfiyah recitals"));
    String streamInfo = info(indexOfType("stream"));
    assertTrue(streamInfo, streamInfo.contains("Alfiyah live, verse 1"));
    // The expected text is built from the same format string with 12, so it is checked without
    // depending on the wording of any language.
    assertTrue(streamInfo, streamInfo.contains(activity.getString(R.string.metadata_peak_listeners, 12)));
  }
}
