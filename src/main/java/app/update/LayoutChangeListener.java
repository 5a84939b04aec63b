/*
 * Reapplies the activity's window insets whenever the view's height changes, e.g. from 1800 to
 * 1000 pixels; a move from top 0, bottom 1800 to top 100, bottom 1900 keeps height 1800 and is
 * skipped.
 */
package app.update;

import android.view.View;

import ink.ident.workspace.MainActivity;

public final class LayoutChangeListener
implements View.OnLayoutChangeListener
{
  public final MainActivity activity;

  public LayoutChangeListener( final MainActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public void onLayoutChange( final View view, final int left,
      final int top, final int right, final int bottom, final int oldLeft,
      final int oldTop, final int oldRight, final int oldBottom )
  {
    // Only a change in height needs the insets applied again.
    if( bottom - top != oldBottom - oldTop )
    {
      this.activity.applyWindowInsets();
    }
  }
}
