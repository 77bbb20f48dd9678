/*
 * For each section, checks that the launcher list holds the section's title and that clicking it
 * starts the section's activity. That activity is then built from the started intent, and the test
 * checks that its action bar shows the same title and that up starts the launcher again.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The launcher lists the section and opens it; up goes back to the launcher. */
public class StartJobTest extends SectionJobs {
  public StartJobTest(Sections.Section section) {
    super(section);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.everySection(false);
  }

  @Test
  public void launcherListsTheSectionAndOpensIt() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) main.findViewById(R.id.sections);
    // The string resource name is the section name followed by _activity_title. If that resource
    // is missing, getIdentifier gives 0 and getString throws, so the test fails here.
    String title = main.getString(main.getResources().getIdentifier(
        section.name() + "_activity_title", "string", main.getPackageName()));
    // Stays -1 when no entry matches, which the assertion below reports. If several entries match,
    // the loop keeps the last one.
    int position = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (title.equals(list.getAdapter().getItem(i))) {
        position = i;
      }
    }
    assertTrue(title + " is listed", position >= 0);
    shadowOf(list).performItemClick(position);
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(section.activity.getName(), opened.getComponent().getClassName());

    // Builds the activity from the intent the launcher sent, so it gets the same extras the app
    // would pass.
    controller = Robolectric.buildActivity(section.activity, opened).setup();
    activity = controller.get();
    assertEquals(title, String.valueOf(activity.getSupportActionBar().getTitle()));
    // android.R.id.home is the action bar's up button.
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
