/*
 * Implements GraphicsContext by drawing text, points, lines, filled rectangles and inline objects
 * onto an Android Canvas through one shared Paint. Callers choose a font with setFont, which turns
 * the size, style and family codes into a text size and typeface and refreshes the cached font
 * metrics. The measuring and drawing methods then use that Paint state. Caller coordinates are
 * unscaled: draw calls multiply them by scale, and measurements divide by it through toPixels. A
 * canvas is attached with setCanvas, and any draw call made while none is attached sets the dirty
 * flag instead of drawing.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenlerel.LongHolder;
import com.fenlerel.graphics.GraphicsContext;
import com.fenlerel.graphics.InlineObject;

public class CanvasTextRenderer implements GraphicsContext {

  /**
   * Read once in the constructor; setFont uses scaledDensity in the text size.
   */
  private DisplayMetrics metrics;

  private Canvas canvas;

  /**
   * Used by drawObject to paint inline objects; while it is null, inline objects are skipped and
   * dirty is not set.
   */
  private com.fenlerel.msdict.viewer.views.ArticleView.Decorator decorator;

  /**
   * Loaded from the app assets; setFont uses it for font codes 1, 2 and 3.
   */
  private Typeface symbolTypeface;

  /**
   * The one Paint used by every measure and draw call. Its text size, typeface and color carry
   * over between calls, so setFont must run before text in a font is measured or drawn.
   */
  private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Read from the default Paint at construction, and afterwards refreshed only when setFont
   * changes the size or typeface.
   */
  private Paint.FontMetrics fontMetrics = p.getFontMetrics();

  protected int textColor = 0xff000000;

  protected int strokeColor = 0xff000000;

  protected int fillColor = 0xffffffff;

  /**
   * sizeKey, styleKey and familyKey hold the codes last applied by setFont. The value -1 matches
   * no code, so resetting a key forces the next setFont to rebuild that part of the Paint.
   */
  private int sizeKey = -1;

  private int styleKey = -1;

  private int familyKey = -1;
  
  /**
   * Set when a draw call arrives with no canvas attached; cleared by setCanvas and detachCanvas.
   */
  private boolean dirty;

  public CanvasTextRenderer(Context context) {

    WindowManager wm = (WindowManager)context.getSystemService (Context.WINDOW_SERVICE);
    metrics = new DisplayMetrics ();
    wm.getDefaultDisplay ().getMetrics (metrics);

    symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
  }

  /**
   * Multiplier from caller coordinates to canvas pixels. It is also folded into the text size,
   * which is why setScale resets the font keys.
   */
  private float scale = 1f;
  protected float scaled(int x) {
    return scale * x;
  }

  /**
   * Returns whether the next run of characters in the buffer is lower case;
   * the run is either all lower case or contains no lower case letter.
   * Updates numberOfChars and offset accordingly.
   */
  protected static boolean splitRun(char[] buffer, LongHolder offset,
      LongHolder numberOfChars) {
    int index = (int)offset.value;
    int end = index + (int)numberOfChars.value;
    // Needs numberOfChars of at least 1, because the first character is read before any bounds
    // check. Example: buffer "abCD", offset 0, count 4 stops at index 2, leaving offset 2 and
    // count 2, and returns true.
    boolean lowerCase = isLowerCase(buffer[index++]);
    while (index < end && isLowerCase(buffer[index]) == lowerCase) {
      ++index;
    }
    numberOfChars.value -= index - offset.value;
    offset.value = index;
    return lowerCase;
  }

  protected static boolean isLowerCase(char c) {
    // Only ASCII a to z count, so accented lowercase letters fall into the upper-case runs.
    return 'a' <= c && c <= 'z';
  }

  /**
   * Returns a new array holding count characters from buffer[start], with ASCII lowercase letters
   * turned into capitals and all others unchanged.
   */
  protected static char[] copyUppercase(char[] buffer, int start, int count) {
    char[] tmp = new char[count];
    for (int i = count - 1 ; i >= 0 ; --i) {
      tmp[i] = toUpperAscii(buffer[start + i]);
    }
    return tmp;
  }

  protected static char toUpperAscii(char c) {
    if (isLowerCase(c)) {
      return (char)('A' + (c - 'a'));
    } else {
      return c;
    }
  }

  @Override
  public void setTextScale(float textScale) {
    // An equal value leaves sizeKey alone, so the next setFont keeps the current text size.
    if (this.textScale == textScale) {
      return;
    }
    this.textScale = textScale;
    // Only the text size depends on textScale, so the style and family keys stay valid.
    sizeKey = -1;
  }

  @Override
  public int getCharWidth(char ch) {

    float w = 0.0f;
    // In small-caps mode a lowercase letter is measured as its capital at smallCapsSize. The Paint
    // size is put back afterwards so later calls see the font's own size.
    if (smallCapsMode == 1 && isLowerCase(ch)) {
      charBuffer[0] = toUpperAscii(ch);
      float textSize = p.getTextSize();
      p.setTextSize(smallCapsSize);
      p.getTextWidths(charBuffer, 0, 1, widthBuffer);
      p.setTextSize(textSize);
    } else {
      charBuffer[0] = ch;
      p.getTextWidths(charBuffer, 0, 1, widthBuffer);
    }
    w = widthBuffer[0];

    // Paint widths include scale; toPixels returns them in caller units.
    return toPixels(w);
  }

  @Override
  public int getTextWidth(char[] text, int start, int len) {

    float w;
    if (smallCapsMode != 1) {
      w = p.measureText(text, start, len);
    } else {
      w = 0.0f;
      LongHolder myRunLength = new LongHolder();
      myRunLength.value = len;
      LongHolder offset = new LongHolder();
      offset.value = start;
      // Each pass takes one run from splitRun, and chunkSize is that run's length from start to
      // the new offset. Example: "abCD" from 0 gives a lowercase run of 2, measured as "AB" at
      // smallCapsSize, then an upper-case run "CD" at full size.
      while (myRunLength.value > 0) {
        boolean lowerCase = splitRun(text, offset, myRunLength);
        int chunkSize = (int)offset.value - start;
        if (lowerCase) {
          // draw SmallCaps in smaller size:
          float textSize = p.getTextSize();
          p.setTextSize(smallCapsSize);
          w += p.measureText(copyUppercase(text, start, chunkSize), 0, chunkSize);
          p.setTextSize(textSize);
        } else {
          // draw RegularCaps:
          w += p.measureText(text, start, chunkSize);
        }
        start = (int)offset.value;
      }
    }

    return toPixels(w);
  }

  @Override
  public long queryFlags(long flags, long mask) {
    return -1;
  }

  @Override
  public void drawPoint(int x, int y) {
    // Without a canvas nothing is drawn, and the flag records that output was missed.
    if (canvas == null) {
      dirty = true;
      return;
    }

    p.setColor(strokeColor);
    canvas.drawPoint(scaled(x), scaled(y), p);
  }

  @Override
  public void drawCircle(int x, int y, int radius) {
  }

  @Override
  public void fillRect(int x1, int y1, int x2, int y2) {
      if (canvas == null) {
        dirty = true;
        return;
      }
      
      // The Paint style is saved and restored so FILL does not leak into later draw calls.
      Paint.Style s = p.getStyle();
      p.setStyle(Paint.Style.FILL);
      p.setColor(fillColor);
      canvas.drawRect(scaled(x1), scaled(y1), scaled(x2), scaled(y2), p);
      p.setStyle(s);
  }

  @Override
  public int getLineHeight() {
    // Android gives ascent as a negative number, so negating it and adding descent yields the full
    // line height before unscaling.
    return toPixels(-fontMetrics.ascent + fontMetrics.descent);
  }

  @Override
  public void drawObject(int x, int y, InlineObject text,
      float additionalXScaling) {
    if (decorator != null) {
      if (canvas == null) {
        dirty = true;
        return;
      }
      
      // The canvas is scaled by scale times additionalXScaling and the coordinates are divided by
      // additionalXScaling, so the object still lands at x times scale. Example: x 10, factor 2
      // and scale 1 pass 5 to a canvas scaled by 2. The inverse scale afterwards restores the
      // canvas for later calls.
      canvas.scale(scale * additionalXScaling, scale * additionalXScaling);
      decorator.draw(canvas, p, (int)(x / additionalXScaling + 0.5),
          (int)(y / additionalXScaling + 0.5), text);              
      canvas.scale(1 / (scale * additionalXScaling), 1 / (scale * additionalXScaling));
    }
  }

  @Override
  public int getDescent() {
    return toPixels(fontMetrics.descent);
  }

  @Override
  public long getColor(long flags, long mask) {
    return disabled ? 0xFF386092 : 0xFF808080;
  }

  @Override
  public void setFont(int fontCookie, int size, int style, int smallCapsMode) {
    this.smallCapsMode = smallCapsMode;

    boolean updateMetrics = false;

    // Size code 0 gives 14, 2 gives 18, 3 gives 20 and any other code 16, each multiplied by
    // scale, textScale, scaledDensity and zoomFactor. Example: with scaledDensity 2 and the other
    // factors 1, size 3 sets 40.
    if (sizeKey != size) {
      float sizeFactor = scale * textScale * metrics.scaledDensity * zoomFactor;
      float myFontSize = 16 * sizeFactor;
      switch (size) {
      case 0:
        myFontSize = 14 * sizeFactor;
        break;
      case 2:
        myFontSize = 18 * sizeFactor;
        break;
      case 3:
        myFontSize = 20 * sizeFactor;
        break;
      }
      p.setTextSize(myFontSize);
      sizeKey = size;
      updateMetrics = true;
    }

    int androidStyle = 0;
    // Style bit 2 maps to bold and bit 4 to italic; other bits are ignored.
    if ((style & 2) != 0) {
      androidStyle |= Typeface.BOLD;
    }
    if ((style & 4) != 0) {
      androidStyle |= Typeface.ITALIC;
    }

    // The typeface is rebuilt only when the resulting style or the family code changes.
    if (styleKey != androidStyle || familyKey != fontCookie) {
      Typeface typeface;
      switch (fontCookie) {
      case 1:
      case 2:
      case 3:
        typeface = symbolTypeface;
        break;
      case 4:
        typeface = Typeface.create(Typeface.SERIF, androidStyle);
        break;
      case 5:
        typeface = Typeface.create(Typeface.SANS_SERIF, androidStyle);
        break;
      case 6:
        typeface = Typeface.create("Cursive", androidStyle);
        break;
      case 7:
        typeface = Typeface.create("Fantasy", androidStyle);
        break;
      case 8:
        typeface = Typeface.create(Typeface.MONOSPACE, androidStyle);
        break;
      default:
        typeface = Typeface.defaultFromStyle(androidStyle);
        break;
      }

      // Styles that were requested but that the chosen typeface lacks are synthesized: fake bold,
      // and a -0.25 skew for italic.
      int missingStyle = androidStyle & ~typeface.getStyle();
      p.setFakeBoldText((missingStyle & Typeface.BOLD) != 0);
      if ((missingStyle & Typeface.ITALIC) != 0) {
        p.setTextSkewX(-0.25f);
      } else {
        p.setTextSkewX(0);
      }
      p.setTypeface(typeface);
      styleKey = androidStyle;
      familyKey = fontCookie;
      updateMetrics = true;
    }
    // Metrics are refreshed only when size or typeface changed. getLineHeight and getDescent read
    // them from fontMetrics.
    if (updateMetrics) {
      p.getFontMetrics(fontMetrics);
    }

    // Runs after any size change, so smallCapsSize follows the new text size.
    updateSmallCapsSize();
  }

  private int smallCapsMode;
  float textScale = 1f;

  /**
   * The tops of 'a' and 'A' are negative offsets above the baseline, and their ratio scales the
   * text size so that capitals match the lowercase height. Example: size 20 with an 'A' top of -14
   * and an 'a' top of -10 gives about 14.3. In other modes smallCapsSize keeps its last value.
   */
  protected void updateSmallCapsSize() {
    if (smallCapsMode == 1) {
      Rect rect = new Rect();
      p.getTextBounds("A", 0, 1, rect);
      float capitalTop = rect.top;
      p.getTextBounds("a", 0, 1, rect);
      float lowerTop = rect.top;
      float textSize = p.getTextSize();
      smallCapsSize = textSize * lowerTop / capitalTop;
    }
  }

  private float smallCapsSize;

  @Override
  public void setTextColor(long color) {
    // The high byte is forced to ff, so text is always opaque whatever alpha the caller passes.
    textColor = (int)color | 0xff000000;
  }

  @Override
  public int getSupportedFeatures() {
    return 7;
  }

  @Override
  public void drawRect(int x1, int y1, int x2, int y2) {
    if (canvas == null) {
      dirty = true;
      return;
    }
  }

  @Override
  public void setFillColor(long color) {
    fillColor = (int)color | 0xff000000;
  }

  @Override
  public void flush() {
  }

  /**
   * Converts a scaled length back to unscaled units, rounded to the nearest integer.
   */
  protected int toPixels(float f) {
    // Example: scale 2 and 21 pixels give (int)(10.5 + 0.5) = 11.
    return (int)(f / scale + 0.5);
  }

  @Override
  public void clearRect(int x1, int y1, int x2, int y2) {
  }

  @Override
  public void detachCanvas() {
    if (canvas != null) {
      canvas = null;
      // Clearing dirty here means a detached renderer starts with a clean flag.
      dirty = false;
    }
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
      if (canvas == null) {
        dirty = true;
        return;
      }
      
      p.setColor(strokeColor);
      canvas.drawLine(scaled(x1), scaled(y1), scaled(x2), scaled(y2), p);
  }

  @Override
  public boolean supportsColors() {
    return true;
  }

  @Override
  public boolean supportsFonts() {
    return true;
  }

  @Override
  public boolean supportsObjects() {
    return true;
  }

  public void setDecorator(com.fenlerel.msdict.viewer.views.ArticleView.Decorator decorator) {
    this.decorator = decorator;
  }

  /**
   * All three keys are reset because scale enters the text size. The new scale affects text only
   * once setFont runs again.
   */
  public void setScale(float scale) {
    this.scale = scale;
    sizeKey = -1;
    styleKey = -1;
    familyKey = -1;
  }

  public void setCanvas(Canvas canvas) {
    // Attaching a canvas clears dirty, so isDirty reports only draws missed since the last attach
    // or detach.
    this.canvas = canvas;
    dirty = false;
  }

  public boolean disabled = false;

  float zoomFactor = 1f;
  
  /**
   * Same reset as setScale, because zoomFactor also enters the text size in setFont.
   */
  public void setZoom(float zoom) {
    zoomFactor = zoom;
    sizeKey = -1;
    styleKey = -1;
    familyKey = -1;
  }

  public float getZoom() {
    return zoomFactor;
  }

  /**
   * Takes positions that are already scaled and does not check for a null canvas; drawText checks
   * before calling it.
   */
  void drawTextRun(char[] text, int start, int len, float x, float y) {
    canvas.drawText(text, start, len, x, y, p);
  }

  @Override
  public void drawText(char[] text, int start, int len, int x, int y) {

    if (canvas == null) {
      dirty = true;
      return;
    }
    
    p.setColor(textColor);

    // Runs are drawn left to right, and mX advances by each run's width measured at the size it
    // was drawn. This keeps lowercase runs, drawn as smaller capitals, flush with their
    // neighbours. Lowercase runs go straight to canvas.drawText rather than through drawTextRun.
    if (smallCapsMode != 1) {
      drawTextRun(text, start, len, scaled(x), scaled(y));
    } else {
      float mX = scaled(x);
      LongHolder myRunLength = new LongHolder();
      myRunLength.value = len;
      LongHolder offset = new LongHolder();
      offset.value = start;
      while (myRunLength.value > 0) {
        boolean lowerCase = splitRun(text, offset, myRunLength);
        int chunkSize = (int)offset.value - start;
        if (lowerCase) {
          // draw SmallCaps in smaller size:
          float textSize = p.getTextSize();
          p.setTextSize(smallCapsSize);
          char[] upper = copyUppercase(text, start, chunkSize);
          canvas.drawText(upper, 0, chunkSize, mX, scaled(y), p);
          mX += p.measureText(upper, 0, chunkSize);
          p.setTextSize(textSize);
        } else {
          // draw RegularCaps:
          drawTextRun(text, start, chunkSize, mX, scaled(y));
          mX += p.measureText(text, start, chunkSize);
          
        }
        start = (int)offset.value;
      }
    }
  }

  public boolean isDirty() {
    
    return dirty;
  }

  /**
   * Single-slot buffers that getCharWidth reuses so that measuring one character allocates
   * nothing.
   */
  protected char[] charBuffer = new char[1];
  protected float[] widthBuffer = new float[1];

  @Override
  public void setStrokeColor(long color) {
    strokeColor = (int)color | 0xff000000;
  }
}
