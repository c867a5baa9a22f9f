// Stand-in for the loading button that com.prinerio.widgets.exButtonRotator extends, which no
// package registry serves here: a Button with a busy state. d() starts it (the label becomes "...",
// the button is disabled and taps do not reach the click listener), b() ends it (label and enabled
// state come back), c() lets go of the busy display when the view leaves its window.
package a.a.a.a.b;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class a_2 extends Button {
  private static final String BUSY_TEXT = "...";

  private boolean busy;
  private CharSequence idleText;
  private boolean idleEnabled = true;

  public a_2(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Shows the busy state. Calling it again while busy changes nothing. */
  public void d() {
    if (busy) {
      return;
    }
    busy = true;
    idleText = getText();
    idleEnabled = isEnabled();
    setText(BUSY_TEXT);
    setEnabled(false);
  }

  /** Ends the busy state: the label and the enabled state from before d() come back. */
  public void b() {
    restore();
  }

  /**
   * Releases the busy display (called when the view leaves its window) without going through
   * b(), so a subclass's own record of d()/b() is left as it was.
   */
  public void c() {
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
