/*
 * Builds the start screen's list from two parallel static arrays. SECTION_TITLES supplies the row
 * labels, resolved to strings in onCreate, and SECTIONS supplies the activity class each row opens
 * in onItemClick. The row position is the only link between them.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the sections by title and opens the one tapped. */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

  /**
   * Must keep the same length and order as SECTION_TITLES: row i opens SECTIONS[i], so a title
   * added without its class makes that row throw ArrayIndexOutOfBoundsException.
   */
  static final Class<?>[] SECTIONS = {
      Audio227558.class,
      Audio227562.class,
      Audio206048.class,
      Audio206043.class,
      Audio227556.class,
      Audio206046.class,
      Audio206050.class,
      Audio227560.class,
      Audio227584.class,
      Audio227582.class,
      Audio227563.class,
      Audio227588.class,
      Audio227585.class,
      Audio227589.class,
      Audio227583.class,
      Audio206042.class,
      Audio227554.class,
  };

  static final int[] SECTION_TITLES = {
      R.string.Audio227558_activity_title,
      R.string.Audio227562_activity_title,
      R.string.Audio206048_activity_title,
      R.string.Audio206043_activity_title,
      R.string.Audio227556_activity_title,
      R.string.Audio206046_activity_title,
      R.string.Audio206050_activity_title,
      R.string.Audio227560_activity_title,
      R.string.Audio227584_activity_title,
      R.string.Audio227582_activity_title,
      R.string.Audio227563_activity_title,
      R.string.Audio227588_activity_title,
      R.string.Audio227585_activity_title,
      R.string.Audio227589_activity_title,
      R.string.Audio227583_activity_title,
      R.string.Audio206042_activity_title,
      R.string.Audio227554_activity_title,
  };

  @Override
  protected void setContentView() {
    // The layout must contain the ListView with id sections, which onCreate looks up after
    // super.onCreate.
    setContentView(R.layout.main_activity);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] titles = new String[SECTION_TITLES.length];
    for (int i = 0; i < titles.length; i++) {
      // Resolved to plain strings because ArrayAdapter shows each item's toString(), which for an
      // int resource id would be the number.
      titles[i] = getString(SECTION_TITLES[i]);
    }
    ListView list = (ListView) findViewById(R.id.sections);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    startActivity(new Intent(this, SECTIONS[position]));
  }
}
