/*
 * Stores each new set of window insets on the activity and has it reapply them; on API 30 (R) and
 * later the insets are reported consumed so they stop there, while older versions pass them on
 * unchanged.
 */
package app.update;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import ink.ident.workspace.MainActivity;

public final class InsetsListener
implements View.OnApplyWindowInsetsListener
{
  public final MainActivity activity;

  public InsetsListener( final MainActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public WindowInsets onApplyWindowInsets( final View view,
      final WindowInsets insets )
  {
    this.activity.windowInsets = insets;
    this.activity.applyWindowInsets();
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      ? WindowInsets.CONSUMED : insets;
  }
}
