/*
 * Base class for the section screens: onCreate readies NetworkState, has the subclass set its
 * layout, then installs the toolbar and sets its up arrow from getParentClass(). The up arrow and
 * onOptionsItemSelected both resolve the parent through getParentClass(), which checks the names
 * the subclass returns from getParentClassNamesArray(). The ad hook is queued to run last.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every section: sets the section's layout, its toolbar and the up navigation to the
 * parent named by getParentClassNamesArray(), and calls the ad hook once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a parent activity can be opened from here, that is whether its class exists. */
  public static class ParentReachabilityChecker {
    /**
     * Null until the first isReachable call; from then on that first answer is kept and returned,
     * whatever activity is passed later.
     */
    private Boolean reachable;

    public boolean isReachable(AndromoActivity activity, String style) {
      if (reachable == null) {
        reachable = activity.getParentClass() != null;
      }
      return reachable;
    }
  }

  protected abstract void setContentView();

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isParentReachable() {
    return getParentClass() != null;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int swatch, int defaultColor) {
  }

  Class<?> getParentClass() {
    // Names are tried in array order, and the first one that loads, is an Activity and is not this
    // screen's own class is returned. Example: for {"x.Missing", this class, "x.Home"}, the first
    // throws and is skipped, the second is this class, so x.Home is returned.
    for (String name : getParentClassNamesArray()) {
      try {
        Class<?> parent = Class.forName(name);
        if (Activity.class.isAssignableFrom(parent) && parent != getClass()) {
          return parent;
        }
      } catch (ClassNotFoundException e) {
        // the next name is tried
      }
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NetworkState.init(getApplicationContext());
    // The subclass layout has to be in place before the toolbar lookup below, which searches it
    // for R.id.toolbar.
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null && isToolbarEnabled()) {
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
    // Posted to the decor view, so the ad hook runs on the main thread after onCreate returns, and
    // is skipped if the screen is already finishing.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(titleResId);
    }
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Intent up = new Intent(this, getParentClass());
      // CLEAR_TOP with SINGLE_TOP brings back a parent instance already in the task and drops the
      // screens above it, instead of stacking a new one; this screen then finishes.
      up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(up);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
