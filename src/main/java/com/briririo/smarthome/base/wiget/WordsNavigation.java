/*
 * Draws the letters A to Z as a vertical index strip, enlarging and colouring the selected one.
 * Touching or dragging picks the letter under the finger and reports it to the listener.
 * setTouchIndex moves the selection from code without notifying the listener.
 */
package com.briririo.smarthome.base.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WordsNavigation extends View {

    //画选中的字母
    private Paint  paint;
    private String[] letters={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    //选中的下标
    private int selectedIndex = 0;
    //每个字母的高度
    private int itemHeight;
    private int itemWidth;

    private WordsChangeListener changeListener;

    public WordsNavigation(Context context) {
        super(context);
        paint = new Paint();
    }

    public WordsNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        itemWidth = width;
        // Splits the height minus 10 pixels into 26 equal rows. A 530-pixel view gives rows of 20
        // pixels.
        itemHeight = (height-10)/letters.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int position=0;position<letters.length;position++){
            if(selectedIndex==position){
                //选中
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setTextSize(40);
            }else{
                paint.setColor(Color.GRAY);
                paint.setTextSize(30);
            }
            Rect bounds = new Rect();
            paint.getTextBounds(letters[position], 0, 1, bounds);
            int textWidth=bounds.width();
            float x = itemWidth/2;
            // Each letter's baseline sits half the view width below its row's top. Because text is
            // centre-aligned, x is the horizontal centre.
            float y = itemWidth/2+itemHeight*position;
            canvas.drawText(letters[position],x,y,paint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps the touch to a row: y = 45 with 20-pixel rows gives index 2, which is "C".
                // Touches below the last row give indices past the array. Those are stored but not
                // reported, and then no letter is highlighted.
                int index = (int) (event.getY() / itemHeight);
                if(index!=selectedIndex){
                    selectedIndex=index;
                }
                // The listener fires on every down and move event inside the strip, even when the
                // letter has not changed.
                if(changeListener!=null){
                    if(selectedIndex>=0&&selectedIndex<=letters.length-1)
                        changeListener.onWordChanged(letters[selectedIndex]);
                }
                invalidate();
                break;
        }
        // Consumes every touch so that the rest of the drag keeps arriving here.
        return true;
    }

    /**
     * Selects the matching letter without calling the listener. An unknown or null word leaves the
     * selection unchanged.
     */
    public void setTouchIndex(String word) {
        for (int i = 0; i < letters.length; i++) {
            if (letters[i].equals(word)) {
                selectedIndex = i;
                invalidate();
                break;
            }
        }
    }

    public void setOnWordsChangeListener(WordsChangeListener changeListener){
        this.changeListener = changeListener;
    }

    public interface WordsChangeListener{
        void onWordChanged(String word);
    }

}
