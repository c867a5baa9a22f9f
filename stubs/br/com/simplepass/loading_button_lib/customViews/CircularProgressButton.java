// Stand-in for LoadingButtonAndroid's CircularProgressButton, which no package registry serves
// here: the loading button that com.prinerio.widgets.exButtonRotator extends, a Button with a
// busy state. startAnimation() starts it (the label becomes "...", the button is disabled and
// taps do not reach the click listener), revertAnimation() ends it (label and enabled state come
// back), dispose() lets go of the busy display when the view leaves its window.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {
  private static final String BUSY_TEXT = "...";

  private boolean busy;
  private CharSequence idleText;
  private boolean idleEnabled = true;

  public CircularProgressButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Shows the busy state. Calling it again while busy changes nothing. */
  public void startAnimation() {
    if (busy) {
      return;
    }
    busy = true;
    idleText = getText();
    idleEnabled = isEnabled();
    setText(BUSY_TEXT);
    setEnabled(false);
  }

  /** Ends the busy state: the label and enabled state from before startAnimation() come back. */
  public void revertAnimation() {
    restore();
  }

  /**
   * Releases the busy display (called when the view leaves its window) without going through
   * revertAnimation(), so a subclass's own record of startAnimation()/revertAnimation() is left
   * as it was.
   */
  public void dispose() {
    restore();
  }

  /** While busy a tap is swallowed, so the click listener does not run. */
  @Override
  public boolean performClick() {
    if (busy) {
      return false;
    }
    return super.performClick();
  }

  private void restore() {
    if (!busy) {
      return;
    }
    busy = false;
    setText(idleText);
    setEnabled(idleEnabled);
    idleText = null;
  }
}
