/*
 * Starts the launcher activity, then lays its window out on a fixed 720 by 1280 screen. It prints
 * every visible, non-empty text in view tree order and saves a drawing of the screen as a PNG. It
 * asserts nothing, so it is a way to look at the screen rather than a check.
 */
package com.lanvotix.alfiyahmp3full;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app at its launcher under Robolectric, its host here, prints the texts the screen
 * shows and writes a picture of it to target/launcher.png. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = launcher.getWindow().getDecorView();
    // Views must be measured and laid out before drawing; without these two steps the views could
    // have no size and the picture would be blank.
    screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 720, 1280);
    print(screen);
    Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The target folder must already exist, because FileOutputStream throws rather than creating
    // it.
    try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: target/launcher.png");
  }

  /**
   * Walks the tree depth-first, in each group's child order, so the printed lines follow the
   * layout's order.
   */
  private static void print(View view) {
    // isShown is false when the view or any parent is not visible, so hidden texts are left out.
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
