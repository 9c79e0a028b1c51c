/*
 * A View that strokes a rectangular outline in one colour and caps each corner with a filled
 * triangle and a quarter-circle arc in that same colour. The constructor reads a shared radius,
 * per-corner overrides and the colour from XML attributes and stores the radii through setRadius.
 * onDraw then rebuilds all four corners from mRadius on every pass.
 */
package com.selvolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.selvolor.R;

/**
 * 自定义圆角View
 */
public class RoundView extends View {

    private Path mPath = new Path();
    private RectF mRectF = new RectF();
    /**
     * Holds an x,y pair per corner, but onDraw reads only the first of each pair (indices 0, 2, 4,
     * 6).
     */
    private float[] mRadius = new float[8];  // top-left, top-right, bottom-right, bottom-left
    private Paint mPaint = new Paint();
    private float rLeftTop;
    private float rRightTop;
    private float rRightBtm;
    private float rLeftBtm;
    /**
     * Kept apart from mPaint because onDraw changes the paint's colour and sets it back from here
     * before the border and the fills.
     */
    private int mColor;

    public RoundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundView);

        // 统一半径，作为各个角的默认值
        float radius = typedArray.getDimension(R.styleable.RoundView_roundRadius, 48.0f);
        // Each corner falls back to roundRadius, which itself falls back to 48 px, so setting only
        // roundRadius gives all four corners that value.
        float topLeft = typedArray.getDimension(R.styleable.RoundView_leftTopRadius, radius);
        float topRight = typedArray.getDimension(R.styleable.RoundView_rightTopRadius, radius);
        float btmLeft = typedArray.getDimension(R.styleable.RoundView_leftBottomRadius, radius);
        float btmRight = typedArray.getDimension(R.styleable.RoundView_rightBottomRadius, radius);
        // unset, the corners take the page's grey
        int color = typedArray.getColor(R.styleable.RoundView_roundColor, 0xfff3f3f3);
        typedArray.recycle();

        // setRadius takes the corners clockwise, so bottom-right is passed before bottom-left,
        // unlike the read order above.
        setRadius(topLeft, topRight, btmRight, btmLeft);

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(8.0f);
        mPaint.setColor(color);
        mColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the corners are drawn anew each time
        mPath.reset();

        // left and top are never set and stay 0, so the rectangle spans the whole view; the 6 px
        // stroke is centred on the edges, which leaves 3 px of it inside the view.
        mRectF.bottom = this.getHeight();
        mRectF.right  = this.getWidth();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(6.0f);

        canvas.drawRect(new RectF(mRectF), mPaint);

        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(8.0f);
        mPaint.setColor(Color.BLUE);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);

        // Each corner gets a filled triangle in the border colour, then a 90 degree arc of the
        // corner's radius (a box twice as wide). The triangle's legs keep the 28:48 ratio to the
        // radius, so its long side meets the arc: radius 48 gives 28 px legs and a 96 px box.
        float rad = mRadius[0], leg = rad * 28 / 48;
        mPath.moveTo(0, 0);
        mPath.lineTo(leg, 0);
        mPath.lineTo(0, leg);
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // Start 180 with sweep 90 traces the top-left quarter, from the left side round to the
        // top.
        canvas.drawArc(new RectF(0,0, 2*rad, 2*rad), 180, 90, false, mPaint);

        rad = mRadius[2];
        leg = rad * 28 / 48;
        mPath.moveTo(getWidth(), 0);
        mPath.lineTo(getWidth()-leg, 0);
        mPath.lineTo(getWidth(), leg);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // 270 to 360 is the top-right quarter, in a box flush with the right edge.
        canvas.drawArc(new RectF(getWidth()-2*rad,0, getWidth(), 2*rad), 270, 90, false, mPaint);

        rad = mRadius[6];
        leg = rad * 28 / 48;
        mPath.moveTo(0, getHeight());
        mPath.lineTo(0, getHeight()-leg);
        mPath.lineTo(leg, getHeight());
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // 90 to 180 is the bottom-left quarter.
        canvas.drawArc(new RectF(0,getHeight()-2*rad, 2*rad, getHeight()), 90, 90, false, mPaint);

        rad = mRadius[4];
        leg = rad * 28 / 48;
        mPath.moveTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight()-leg);
        mPath.lineTo(getWidth()-leg, getHeight());
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // 0 to 90 is the bottom-right quarter.
        canvas.drawArc(new RectF(getWidth()-2*rad,getHeight()-2*rad, getWidth(), getHeight()), 0, 90, false, mPaint);
    }

    /**
     * 必须按顺时针顺序，设置半径, 从左上角到左下角, 顺时针
     * @param topLeft
     * @param topRight
     * @param bottomRight
     * @param bottomLeft
     */
    public void setRadius(float  topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Both radii of a corner get the same value, so each corner is circular; new values show
        // only after the next onDraw.
        mRadius[0] = topLeft;
        mRadius[1] = topLeft;
        mRadius[2] = topRight;
        mRadius[3] = topRight;
        mRadius[4] = bottomRight;
        mRadius[5] = bottomRight;
        mRadius[6] = bottomLeft;
        mRadius[7] = bottomLeft;
    }
}
