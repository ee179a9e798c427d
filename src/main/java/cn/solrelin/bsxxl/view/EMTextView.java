/*
 * Draws a string given through SetText as wrapped lines with its own Paint, instead of through
 * TextView's layout. Width, font size, color, line spacing and typeface come from the view's
 * attributes in the constructor. onMeasure and onDraw wrap the text the same way: onMeasure counts
 * lines through initHeight to size the view, and onDraw splits the string into lines and draws
 * them. SetText must run before the first measure or draw, since both read the string's length.
 */
package cn.solrelin.bsxxl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callavex.game.gajxb.R;

import java.util.Vector;

public class EMTextView extends TextView {

    /**
     * Set only by SetText, which stores it and asks for no new layout or redraw; it is separate
     * from the text TextView's own setText holds, which super.onDraw still draws.
     */
    private String m_str;

    /**
     * Extra pixels added below each line; the constructor's local of the same name shadows it
     * until it is copied in.
     */
    private float fLineSpace;
    private Paint mPaint;
    /**
     * Each instance keeps the width from its own attributes and the height from its last measure
     * or draw.
     */
    public int iTextHeight;
    public int iTextWidth;

    public EMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EMTextView);
        int iWidth = a.getInt(R.styleable.EMTextView_textwidth, 200);
        float fFontSize = a.getDimension(R.styleable.EMTextView_textSize, 20);
        int iColor = a.getColor(R.styleable.EMTextView_textColor, 0x00000000);
        float fLineSpace = a.getDimension(R.styleable.EMTextView_lineSpacingExtra, 10);
        int iType = a.getColor(R.styleable.EMTextView_typeface, 0x00000000);
        a.recycle();
        this.iTextWidth = iWidth;
        this.fLineSpace = fLineSpace;
        this.mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(iColor);
        mPaint.setTextSize(fFontSize);

        // Values 0 to 3 pick the default, sans-serif, serif and monospace typefaces; any other
        // value falls back to the default.
        switch (iType) {
            case 0:
                mPaint.setTypeface(Typeface.DEFAULT);
                break;

            case 1:
                mPaint.setTypeface(Typeface.SANS_SERIF);
                break;

            case 2:
                mPaint.setTypeface(Typeface.SERIF);
                break;

            case 3:
                mPaint.setTypeface(Typeface.MONOSPACE);
                break;

            default:
                mPaint.setTypeface(Typeface.DEFAULT);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        int iStart = 0;
        int iCharaWidth = 0;
        int iRealLine = 0;
        int x = 2, y = 30;
        char item;
        Vector m_String = new Vector();
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Line pitch is the font's top-to-descent span rounded up, plus the extra spacing; a font
        // with top -19 and descent 5, with spacing 10, gives 34.
        int iFontHeight = (int) ((int) Math.ceil(fm.descent - fm.top) + fLineSpace);

        // Widths are summed as whole pixels per character. With iTextWidth 200 and 30-pixel
        // characters, the seventh brings the sum to 210, so the first six form a line, iStart
        // moves to the seventh, and i steps back so the loop measures that character again from
        // zero.
        for (int i = 0; i < m_str.length(); i++) {
            item = m_str.charAt(i);
            float[] widths = new float[1];
            mPaint.getTextWidths(String.valueOf(item), widths);
            // A newline closes the current line and is not drawn; two newlines in a row give an
            // empty line.
            if ('\n' == item) {
                iRealLine++;
                m_String.addElement(m_str.substring(iStart, i));
                iStart = i + 1;
                iCharaWidth = 0;
            } else {
                iCharaWidth += (int) Math.ceil(widths[0]);
                // A character wider than iTextWidth on its own stays alone on its line.
                if (iCharaWidth > iTextWidth && iCharaWidth > (int) Math.ceil(widths[0])) {
                    iRealLine++;
                    m_String.addElement(m_str.substring(iStart, i));
                    iStart = i;
                    i -= 1;
                    iCharaWidth = 0;
                } else if (i == m_str.length() - 1) {
                    iRealLine++;
                    m_String.addElement(m_str.substring(iStart, m_str.length()));
                }
            }
        }
        // Refreshed on every draw from the line count just found.
        iTextHeight = iRealLine * iFontHeight + 2;
        for (int i = 0, j = 0; i < iRealLine; i++, j++) {
            // The first baseline sits 30 pixels down and 2 pixels in; each later line moves down
            // one line pitch.
            canvas.drawText((String) m_String.elementAt(i), x, iFontHeight * j + y, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first, so the size set below replaces the one it records.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int iHeight = measureHeight(heightMeasureSpec);
        int iWidth = measureWidth(widthMeasureSpec);
        setMeasuredDimension(iWidth, iHeight);
        // The size goes into the view's own params: new params would lay it out again on every
        // pass and drop the parent's kind.
        getLayoutParams().width = iWidth;
        getLayoutParams().height = iHeight;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        initHeight();
        // Default height in case MeasureSpec is unspecified
        int result = iTextHeight;
        // Both AT_MOST and EXACTLY take the parent's full size; the wrapped text height is used
        // only when the spec is UNSPECIFIED.
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Repeats onDraw's wrapping loop but only counts lines, so any change to the wrap rule must be
     * made in both places.
     */
    private void initHeight() {
        iTextHeight = 0;
        int iFontHeight;
        int iCharaWidth = 0;
        int iRealLine = 0;
        char item;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        iFontHeight = (int) Math.ceil(fm.descent - fm.top) + (int) fLineSpace;

        for (int i = 0; i < m_str.length(); i++) {
            item = m_str.charAt(i);
            float[] widths = new float[1];
            mPaint.getTextWidths(String.valueOf(item), widths);
            if ('\n' == item) {
                iRealLine++;
                iCharaWidth = 0;
            } else {
                iCharaWidth += (int) Math.ceil(widths[0]);
                if (iCharaWidth > iTextWidth && iCharaWidth > (int) Math.ceil(widths[0])) {
                    iRealLine++;
                    i -= 1;
                    iCharaWidth = 0;
                } else if (i == m_str.length() - 1) {
                    iRealLine++;
                }
            }
        }
        iTextHeight = iFontHeight * iRealLine + 2;
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With an UNSPECIFIED spec the width is 500; otherwise it takes the parent's size,
        // whatever iTextWidth is.
        result = 500;
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    public void SetText(String strText) {
        this.m_str = strText;
    }
}
