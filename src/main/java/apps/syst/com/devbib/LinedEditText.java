/*
 * EditText that draws a horizontal rule under each line of text, drawing as many rules as fit in
 * the view's height or as the text has lines, whichever is larger.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LinedEditText extends AppCompatEditText {

    private Rect mRect = new Rect();
    private Paint mPaint =new Paint();

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(2);
        // getColor with a theme argument exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPaint.setColor(getResources().getColor(R.color.colorFkBlue, null));
        }else{
            mPaint.setColor(getResources().getColor(R.color.colorFkBlue));
        }
    }
    @Override
    public void onDraw(Canvas canvas) {
        // For example, a height of 300 with a line height of 50 gives 6 rules; text running to 8
        // lines raises that to 8, so every line is underlined.
        int lineCount = getHeight() / getLineHeight();
        if (getLineCount() > lineCount) {
            lineCount = getLineCount();
        }
        Rect r = mRect;
        Paint paint = mPaint;
        // getLineBounds fills r with the first line's bounds and returns its baseline; each rule
        // sits one pixel below a baseline, and the loop steps down by the line height.
        int baseline = getLineBounds(0, r);
        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();
        }
        // Calling super last paints the text over the rules.
        super.onDraw(canvas);
    }
}
