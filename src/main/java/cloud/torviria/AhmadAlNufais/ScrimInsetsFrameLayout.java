package cloud.torviria.AhmadAlNufais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Paints scrimDrawable over the strips covered by system window insets, on top of the children.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  private Rect insets;
  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr);
  }

  private void initAttributes(Context context,
                              AttributeSet attrs,
                              int defStyle) {
    // Obtain the array of typed values associated with the current theme
    TypedArray a = context.obtainStyledAttributes(
       // The set of attributes in the XML file for the given context
       attrs,
       // The set of attributes to be retrieved
       R.styleable.ScrimInsetsFrameLayout,
       // The default style to apply to this view. If 0, no style will be applied (beyond what is
       //   included in the theme). This may either be an attribute resource, whose value will be
       //   retrieved from the current theme, or an explicit style resource.
       defStyle,
       // A resource identifier of a style resource that supplies default values for the attributes
       //   used by the View. This is used only if the defStyle attribute is 0 or can not be found
       //   in the theme. Can be 0 to not look for defaults.
       0);

    // With no attributes, scrimDrawable stays null and draw() never paints a scrim.
    if (a == null) { return;}

    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Nothing is painted until insets arrive. fitSystemWindows turns drawing back on only if a
    // drawable exists.
    setWillNotDraw(true);
  }

  @Override public void draw(Canvas canvas) {
    // Children are drawn first so the scrim covers them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int sc = canvas.save();
      // Offset by the scroll position so the strips stay on the view's visible edges.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copied so later changes to the caller's Rect don't alter the stored insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so children don't apply them again.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The callback lets the drawable invalidate this view while it is attached. It is cleared on
    // detach so the drawable holds no reference to the view.
    if (scrimDrawable != null) { scrimDrawable.setCallback(this); }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) { scrimDrawable.setCallback(null); }
  }

  //////  INTERNAL CLASSES  //////

  public interface OnInsetsCallback {}

  //////  GETTERS AND SETTERS  //////

  public void setOnInsetsCallback(OnInsetsCallback callback) { insetsCallback = callback; }
}
