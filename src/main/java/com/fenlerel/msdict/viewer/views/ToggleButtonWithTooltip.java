/*
 * A toggle button for a two-row toolbar that keeps its label as tooltip and content description,
 * draws a foreground drawable over itself, and can fold a wide label onto two lines. setText
 * records the label as tooltip, except when the change comes from the split that onMeasure makes.
 * That split breaks the text at the whitespace nearest its middle when the measured width exceeds
 * minWidth. onLayout computes the row and border rectangles that onDraw fills with the foreground,
 * and D-pad up and down switch which row is highlighted.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.R;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {
  
  protected Context context;
  
  protected CharSequence tooltipText;
  
  protected Drawable foreground;
  
  /**
   * Resource id from the mstrt_tooltipId attribute, or -1 when the attribute is absent.
   */
  protected int tooltipId = -1;
  
  protected boolean tooltipEnabled = false;
  
  /**
   * True once onMeasure has tried to split the current label; setText clears it when a new label
   * arrives.
   */
  private boolean textSplit = false;
  
  /**
   * True only during the setText call made by onMeasure's split, so that call keeps the tooltip
   * and textSplit.
   */
  private boolean splitApplied = false;
  
  private int minWidth;
  
  private float density;
  
  private int alpha = 255;
  
  private ColorStateList textColors;
  
  /**
   * Set at the end of init. setTextColor calls made from the parent constructor run before it and
   * skip updateTextColor.
   */
  boolean initialized = false;
  
  private Rect firstRowRect;
  
  private Paint separatorPaint;
  
  private Rect secondRowRect;
  
  /**
   * Which row onDraw highlights: true for the first row, false for the second.
   */
  private boolean firstSelected = true;
  
  /**
   * Four one-pixel border strips set in onLayout, in the order top, bottom, right, left.
   */
  private Rect[] itemRects;
  
  // No initializer: the parent constructor sets the text from the layout through setText, and an
  // initializer would run after it and clear the flag.
  private boolean hasText;
  
  private Rect drawingRect = new Rect();
  
  private Rect tempRect = new Rect();
  
  private int selectionPadding;
  
  /**
   * Height of the first row, where the separator line is drawn.
   */
  private int rowSplit;
  
  /**
   * x where the separator ends, selectionPadding short of the right edge.
   */
  private int selectionRight;;
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    
    // Up and down are consumed only when they change the selected row. Otherwise super handles
    // them, so focus can still leave the button.
    if(isFocused() && hasText) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        if (!firstSelected) {
          firstSelected = true;
          invalidate();
          return true;
        }
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (firstSelected) {
          firstSelected = false;
          invalidate();
          return true;
        }
        break;
      }
    }    
    
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {  
    super.onDraw(canvas);
    
    getDrawingRect(drawingRect);
    if (this.foreground != null) {
      
      // With text, the separator line is drawn, then the same foreground drawable is drawn over
      // the four border strips and the selected row. Without text the foreground covers the whole
      // drawing rect.
      if (hasText) {
        canvas.drawLine(drawingRect.left + selectionPadding, drawingRect.top + rowSplit, 
            drawingRect.left + selectionRight, drawingRect.top + rowSplit, separatorPaint);
        tempRect.set(itemRects[0]);
        tempRect.inset(drawingRect.left, drawingRect.top);
        foreground.setBounds(tempRect);
        foreground.draw(canvas);
        tempRect.set(itemRects[1]);
        tempRect.inset(drawingRect.left, drawingRect.top);
        foreground.setBounds(tempRect);
        foreground.draw(canvas);
        tempRect.set(itemRects[2]);
        tempRect.inset(drawingRect.left, drawingRect.top);
        foreground.setBounds(tempRect);
        foreground.draw(canvas);
        tempRect.set(itemRects[3]);
        tempRect.inset(drawingRect.left, drawingRect.top);
        foreground.setBounds(tempRect);
        foreground.draw(canvas);
        tempRect.set((firstSelected) ? firstRowRect : secondRowRect);
        tempRect.inset(drawingRect.left, drawingRect.top);
        foreground.setBounds(tempRect);
        foreground.draw(canvas);
      } else {
        foreground.setBounds(drawingRect);
        foreground.draw(canvas);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    
    // the first row takes 54% of the height, the second the rest
    int selectionHeight = (int) ((bottom - top) * 0.54f);
    selectionRight = right - left - selectionPadding;
    rowSplit = selectionHeight;
    // Example: a height of 100 gives a first row from 0 to 54 and a second row from 54 to 100.
    firstRowRect.set(0, 0, right - left, selectionHeight);
    secondRowRect.set(0, selectionHeight, right - left, bottom - top);
    // Each strip is one pixel thick. The side strips cover the padding but stop one pixel short of
    // the content edge.
    itemRects[0].set(0, 0, getWidth(), 1);
    itemRects[1].set(0, bottom - top - 1, right - left, bottom - top);
    itemRects[2].set(right - left - getPaddingRight() + 1, 0, right - left, bottom - top);
    itemRects[3].set( 0, 0, getPaddingLeft() - 1, bottom - top);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // No split when minWidth is unset, when the label already fits, when a split was already
    // tried, or when tooltips are off.
    if ((getMinWidth() <= 0) || (getMeasuredWidth() <= getMinWidth())
            || textSplit || !tooltipEnabled) {
      return;
    }

    // Set before the null and empty checks, so a label that cannot be split is not retried on
    // later measures.
    textSplit = true;
    CharSequence text = getText();

    if (text == null) {
      return;
    }

    int len = text.length();
    if (len == 0) {
      return;
    }

    // half1 walks right from len/2 and half2 walks left from (len-1)/2, with half1 checked first.
    // The whitespace found is replaced by a line separator. Example: "Open File Now" (13 chars)
    // tries 6 and 6, then 7 and 5, then 8 and 4, and breaks at the space at 4, giving "Open" and
    // "File Now". The search ends without a split once half1 reaches len - 3 or half2 reaches 0.
    int half1 = len / 2;
    int half2 = (len - 1) / 2;
    TooltipSpanBuilder sb = new TooltipSpanBuilder();
    while ((half2 > 0) && (half1 < len - 3)) {
      if (Character.isWhitespace(text.charAt(half1))) {
        sb.append(text.subSequence(0, half1));
        sb.append(System.getProperty("line.separator"));
        sb.append(text.subSequence(half1 + 1, len));
        // The builder hides TextWatcher spans while the pieces are appended and shows them again
        // before it becomes the button's text.
        sb.setHideWatchers(false);
        // TextView's setText(CharSequence) reaches the setText(CharSequence, BufferType) override,
        // which reads this flag and then clears it.
        splitApplied = true;
        super.setText(sb); // do not reset toolbar button tooltips text
        break;
      }

      if (Character.isWhitespace(text.charAt(half2))) {
        sb.append(text.subSequence(0, half2));
        sb.append(System.getProperty("line.separator"));
        sb.append(text.subSequence(half2 + 1, len));
        sb.setHideWatchers(false);
        splitApplied = true;
        super.setText(sb); // do not reset toolbar button tooltips text
        break;
      }

      ++half1;
      --half2;
    }
    
    // Measures again so the size reflects the two-line text; this also runs when no break was
    // found.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // Expects the Bundle built by onSaveInstanceState, with the same two keys.
    if (state instanceof android.os.Bundle) {
      try {
        Bundle bundle = (Bundle)(state);
        Parcelable superState = bundle.getParcelable("instanceState");
        super.onRestoreInstanceState(superState);
        tooltipText = bundle.getCharSequence("toottipText");
      } catch (Exception e) {
      }
    } else {
      super.onRestoreInstanceState(state);  
    }
  }
  
  @Override
  public Parcelable onSaveInstanceState() {
    try {
      // The superclass state is wrapped in a Bundle next to the tooltip text, so the tooltip is
      // restored together with it.
      Bundle bundle = new Bundle();
      Parcelable superState = super.onSaveInstanceState(); 
      bundle.putParcelable("instanceState", superState);
      bundle.putCharSequence("toottipText", tooltipText);
      return bundle;
    } catch (Exception e) {
    }
    
    return null;
  }

  public ToggleButtonWithTooltip(Context context) {
    super(context);
    init(context, null);
  }

  public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ToggleButtonWithTooltip(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }
  
  @Override
  protected void drawableStateChanged() {
    if (foreground != null) {
      // Passes the view's drawable state to the foreground so that its state list follows the
      // button.
      foreground.setState(getDrawableState());
    }  
    super.drawableStateChanged();
    invalidate();
  }
  
  private void updateTextColor() {
    if (textColors != null && initialized) {
      // Calls super.setTextColor directly, because the overrides would call back into this method.
      super.setTextColor(textColors.withAlpha(alpha));
    }
  }
  
  private void init(Context context, AttributeSet attrs) {
    
    this.context = context;
    DisplayMetrics metrics = new DisplayMetrics ();
    WindowManager wm = (WindowManager)context.getSystemService (Context.WINDOW_SERVICE);
    wm.getDefaultDisplay ().getMetrics (metrics);
  
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
    tooltipId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, -1);
    // Set to true unconditionally, so once init has run, onMeasure's tooltipEnabled check always
    // passes.
    tooltipEnabled = true;
    
    Drawable foreground = a.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
    a.recycle();
    if (foreground != null) {
      setForeground(foreground);
    }
    
    // Read from android:minWidth and returned by getMinWidth, which onMeasure compares with the
    // measured width.
    TypedArray a2 = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minWidth});
    minWidth = a2.getDimensionPixelSize(0, 0); 
    a2.recycle();
    
    a2 = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
    boolean allCapsEnabled = a2.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false);
    a2.recycle();
    // textAllCaps is applied through AllCapsTransformation, which upper-cases in the configuration
    // locale and keeps character spans.
    if (allCapsEnabled) {
      setTransformationMethod(new AllCapsTransformation(getContext()));
    }

      
    this.density = metrics.density;    
    initialized = true;
    
    // Created here and filled by onLayout; onLayout and onDraw need them to be non-null.
    firstRowRect = new Rect();
    secondRowRect = new Rect();
    
    separatorPaint = new Paint();
    separatorPaint.setDither(true);
    separatorPaint.setStrokeWidth(1);
    separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));
    
    itemRects = new Rect[4];
    for (int i = 0; i < itemRects.length; i++) {
      itemRects[i] = new Rect();
    }
    
    selectionPadding = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);
  }

  public void setFirstActionPerformed(boolean selected) {
    // Changes the highlighted row without invalidating, so the change shows at the next redraw.
    firstSelected  = selected;
  }
  
  @Override
  public void setForeground(Drawable background) {
    this.foreground = background;
    postInvalidate();
  }

  @Override
  public void setTooltipText(CharSequence charSequence) {
    tooltipText = charSequence;
    // The tooltip also serves as the content description for accessibility.
    super.setContentDescription(charSequence);
  }
    
  @Override
  public void setText(CharSequence text, BufferType type) {
    
    hasText = text != null && text.length() != 0;
    
    // A label coming from onMeasure's split keeps the original text as tooltip. Any other label
    // becomes the tooltip and allows a fresh split.
    if (!splitApplied) {
      setTooltipText(text);
      textSplit = false;
    }
    
    super.setText(text, type);
    // textOn and textOff are cleared through super, since the overrides below ignore them; with
    // both null, toggling the button leaves the label as it is.
    super.setTextOff(null);
    super.setTextOn(null);
    splitApplied = false;
  }
    
  @Override
  public void setTextColor(int color) {
    super.setTextColor(color);
    textColors = getTextColors();
    updateTextColor();
  }
  
  @Override
  public void setTextColor(ColorStateList colors) {      
    super.setTextColor(colors);
    textColors = getTextColors();
    updateTextColor();
  }
  
  /**
   * Ignored so that the checked state never replaces the label.
   */
  @Override
  public void setTextOff(CharSequence textOff) {
    // Do nothing.
  }

  @Override
  public void setTextOn(CharSequence textOn) {
    // Do nothing.
  }
  
  @Override
  public String toString() {
    return hashCode() + ": " + getText() + " (" + String.valueOf(tooltipText) + ")";
  }
  
  @Override
  public int getMinWidth() {
    // Returns the android:minWidth value read in init rather than TextView's own minimum.
    return minWidth;
  }
  
  public class TooltipSpanBuilder extends android.text.SpannableStringBuilder {
    
    private boolean hideWatchers = true;

    public void setHideWatchers(boolean hideWatchers) {
      this.hideWatchers = hideWatchers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] getSpans(int start, int end, Class<T> type) {
      // While hideWatchers is true, any request whose type could match TextWatcher gets an empty
      // array of that type. Requests for other span types pass through.
      if (hideWatchers && TextWatcher.class.isAssignableFrom(type)) {
        return (T[])(Array.newInstance(type, 0));
      } else {
        return super.getSpans(start, end, type);
      }
    }
    
  }
  
  public static class AllCapsTransformation implements TransformationMethod
  {
      private final Locale locale;

      public AllCapsTransformation(final Context context)
      {
          // The locale is read once, so later configuration changes do not affect an existing
          // instance.
          locale = context.getResources().getConfiguration().locale;
      }

      @Override
      public CharSequence getTransformation(CharSequence source, View view)
      {
          // Spans are read per character and re-attached over their own range of the upper-cased
          // text, so a span over n characters still covers all n.
          if (source instanceof Spannable)
          {
              final Spannable sp = (Spannable) source;
              final CharacterStyle[][] spans = new CharacterStyle[sp.length()][];
              for (int i = 0; i < sp.length(); i++)
              {
                  spans[i] = sp.getSpans(i, i + 1, CharacterStyle.class);
              }
              final SpannableStringBuilder result = new SpannableStringBuilder(source.toString().toUpperCase(locale));
              for (int i = 0; i < spans.length; i++)
              {
                  for (final CharacterStyle span : spans[i])
                  {
                      if (span != null)
                      {
                          result.setSpan(span, sp.getSpanStart(span), sp.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                      }
                  }
              }
              return result;
          }
          else
          {
              // Plain text is upper-cased without spans; null stays null.
              return source != null ? source.toString().toUpperCase(locale) : null;
          }
      }

      @Override
      public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
              Rect previouslyFocusedRect)
      {
      }
  }
}
