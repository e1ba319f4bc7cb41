/*
 * Checks two views under Robolectric. ColumnGridLayoutManager changes its column count to the
 * width of its view in landscape and keeps it in portrait. CustomCheckboxPreference lifts the
 * one-line limit on its title.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  /**
   * Lay out a RecyclerView twice as wide as the display, with four columns to begin with
   */
  private RecyclerView layOutGrid() {
    // A set-up activity gives the RecyclerView a window to be laid out in.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
    // Twice the display width, so keeping the display's column width in landscape doubles the
    // columns.
    int width = 2 * DisplayUtils.getDisplayWidth(activity);
    activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    // Runs the layout pass; the width check confirms the layout params took effect before the span
    // count is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(width, recyclerView.getWidth());
    return recyclerView;
  }

  @Test
  @Config(qualifiers = "land")
  public void inLandscapeTheColumnsKeepTheDisplaysColumnWidth() {
    // 8 columns of the twice as wide view are as wide as 4 of the display
    assertEquals(8, ((ColumnGridLayoutManager)layOutGrid().getLayoutManager()).getSpanCount());
  }

  @Test
  public void inPortraitTheColumnsStay() {
    // Even at twice the width, portrait keeps the four columns it was built with.
    assertEquals(4, ((ColumnGridLayoutManager)layOutGrid().getLayoutManager()).getSpanCount());
  }

  @Test
  public void theTitleIsNotHeldToOneLine() {
    // The preference theme overlay supplies the attributes the preference layout needs to inflate.
    ContextThemeWrapper context = new ContextThemeWrapper(Robolectric.setupActivity(Activity.class),
      android.support.v7.preference.R.style.PreferenceThemeOverlay);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("Play the sound of birds in the morning when the alarm goes off");
    View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);

    // Binding is where the preference sets up its title view, so the line limit is checked after
    // it.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
    // The support library's layout holds a title to one line
    assertEquals(Integer.MAX_VALUE, ((TextView)view.findViewById(android.R.id.title)).getMaxLines());
  }
}
