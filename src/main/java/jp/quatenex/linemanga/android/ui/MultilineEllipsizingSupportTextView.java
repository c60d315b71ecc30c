/*
 * TextView that ellipsizes text over several lines by hand below API level 11, and leaves
 * ellipsizing to TextView from level 11 on. setText keeps the unshortened text, and setMaxLines
 * and setEllipsize record the limits. onMeasure then shortens the kept text whenever more lines
 * are measured than allowed.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MultilineEllipsizingSupportTextView
  extends TextView
{
  private TextUtils.TruncateAt ellipsizeAt;
  /**
   * Set while onMeasure applies the shortened text, so setText does not overwrite originalText and
   * onMeasure does not start shortening again.
   */
  private boolean ellipsizing;
  private CharSequence originalText;
  private int maxLines;
  
  public MultilineEllipsizingSupportTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public MultilineEllipsizingSupportTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if ((Build.VERSION.SDK_INT < 11) && (!TextUtils.isEmpty(getText())) && (ellipsizeAt != null) && (maxLines < getLineCount()) && (!ellipsizing))
    {
      ellipsizing = true;
      // Available width is the sum of the widths of the lines allowed to show: two lines of 300
      // and 280 pixels give 580.
      float f = 0.0F;
      for (int i = 0; i < maxLines; i++)
      {
        f += getLayout().getLineMax(i);
      }
      super.setText(TextUtils.ellipsize(originalText, getPaint(), f, ellipsizeAt));
      ellipsizing = false;
    }
  }
  
  @Override
  public void setEllipsize(TextUtils.TruncateAt where)
  {
    // Recorded on every version, but passed to TextView only from API level 11 on.
    if (Build.VERSION.SDK_INT >= 11) {
      super.setEllipsize(where);
    }
    ellipsizeAt = where;
  }
  
  @Override
  public void setMaxLines(int lines)
  {
    super.setMaxLines(lines);
    maxLines = lines;
  }
  
  @Override
  public void setText(CharSequence text, TextView.BufferType type)
  {
    super.setText(text, type);
    if (!ellipsizing) {
      originalText = text;
    }
  }
}
