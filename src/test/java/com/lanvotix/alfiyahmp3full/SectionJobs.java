/*
 * Gives each job test a fresh Host before every test, and closes it afterwards along with the
 * activity if the test left it open. open builds the section's activity through its full lifecycle
 * and waits until the row count matches the title array; close pauses, stops and destroys the
 * activity and lets the playlist manager settle. The list, row, menu and player helpers read the
 * open activity, so they need open() first. The default parameter list covers only ALL; subclasses
 * that declare their own sections() cover more.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the job tests share: a host, one section opened from its class, and its list and menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
abstract class SectionJobs {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.parameters();
  }

  final Sections.Section section;
  /**
   * Replaced in startHost before every test.
   */
  Host host;
  ActivityController<? extends AndromoActivity> controller;
  AndromoActivity activity;

  SectionJobs(Sections.Section section) {
    this.section = section;
  }

  @Before
  public void startHost() throws Exception {
    host = new Host(section);
  }

  @After
  public void stopHost() {
    // Skips the close when the activity was never opened or the test already destroyed it.
    if (controller != null && !activity.isDestroyed()) {
      close();
    }
    host.close();
  }

  /** Opens the section and waits until its list shows every track of its arrays. */
  AndromoActivity open() {
    // setup() runs create, start, postCreate, resume and visible, as a launch does.
    controller = Robolectric.buildActivity(section.activity).setup();
    activity = controller.get();
    host.await("the track list", () -> rows() == array("_track_titles").length);
    return activity;
  }

  void close() {
    controller.pause().stop().destroy();
    host.settle();
  }

  String[] array(String suffix) {
    Resources res = host.app.getResources();
    // Looks the array up by name: for example, the suffix _track_titles in section Audio227558
    // reads the array Audio227558_track_titles.
    return res.getStringArray(res.getIdentifier(section.name() + suffix, "array", host.app.getPackageName()));
  }

  RecyclerView list() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  int rows() {
    RecyclerView.Adapter adapter = list().getAdapter();
    // Counts zero before the adapter is set, so open's wait can poll from the start.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /** Lays the list out in a window of the given height, as the screen does. */
  RecyclerView layOut(int height) {
    RecyclerView list = list();
    // Uses a fixed width of 1080 pixels; both measure and layout must run before the list creates
    // row views.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, height);
    return list;
  }

  View row(int position) {
    // A 4000-pixel-tall window gives every row of a short list a view; a row outside it has no
    // holder and fails the assertion.
    RecyclerView.ViewHolder holder = layOut(4000).findViewHolderForAdapterPosition(position);
    assertNotNull("row " + position, holder);
    return holder.itemView;
  }

  /** The row's context menu, as a long press builds it. */
  ContextMenu contextMenu(int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  /** The options menu, created and prepared as the action bar does. */
  Menu optionsMenu() {
    MenuBuilder menu = new MenuBuilder(activity);
    // Calls both callbacks, so items set in onPrepareOptionsMenu show their current checked state.
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  boolean selectOption(int id) {
    MenuItem item = optionsMenu().findItem(id);
    assertNotNull("option " + activity.getResources().getResourceEntryName(id), item);
    // Returns whether the activity handled the item.
    return activity.onOptionsItemSelected(item);
  }

  AudioService player() {
    return host.service(section.player);
  }
}
