/*
 * For each section, opens the first row's context menu and chooses the ringtone, notification
 * sound and alarm items in turn. After each, the default sound URI must point to a media entry
 * titled as the first track. Write-settings access starts refused, so the first choice must pass
 * through a dialog, a settings screen result and a storage permission request before anything is
 * set. The later choices find both already granted.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A track becomes the ringtone, the notification sound or the alarm, permission first. */
public class RingtoneJobTest extends SectionJobs {
  public RingtoneJobTest(Sections.Section section) {
    super(section);
  }

  /**
   * Finds the item by its shown title, since the test knows only the string resources; throws if
   * no title matches.
   */
  private MenuItem item(ContextMenu menu, int titleId) {
    String title = activity.getString(titleId);
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("no menu item " + title);
  }

  /**
   * Reads the TITLE column of the first row of the media entry that the sound URI points to.
   */
  private String titleOf(Uri uri) {
    try (Cursor cursor = host.app.getContentResolver().query(uri,
        new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
      cursor.moveToFirst();
      return cursor.getString(0);
    }
  }

  @Test
  public void trackIsSetAsEachSoundAfterThePermissions() {
    open();
    String title = array("_track_titles")[0];
    int[][] kinds = {
        {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
        {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
        {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM},
    };
    AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
    // MODE_ERRORED makes the app see that it may not write system settings.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    boolean first = true;
    for (int[] kind : kinds) {
      activity.onContextItemSelected(item(contextMenu(0), kind[0]));
      if (first) {
        // The user lets the app change system settings, then allows it to write to storage.
        host.settle();
        // The latest dialog must exist at this point; pressing its positive button acts as the
        // user's consent.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Access is allowed before the settings screen's result returns, so the result arrives
        // with the permission already in place.
        shadowOf(appOps).setMode(
            AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // Answers the app's storage request with the request code it used, marked as granted.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        first = false;
      }
      int type = kind[1];
      // Waits instead of checking at once, letting started services and the main looper run until
      // the setting appears.
      host.await("the sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
      assertNotNull(uri);
      assertEquals(title, titleOf(uri));
    }
  }
}
