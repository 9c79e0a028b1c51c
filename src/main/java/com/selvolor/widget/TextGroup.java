/*
 * A ViewGroup that places its visible children in rows, left to right, and starts a new row when
 * the next child would pass the right padding edge. onMeasure and onLayout apply the same wrap
 * test and spacing, so the measured size matches the laid-out positions, and a change to one must
 * be made in the other. setTextList replaces the children with styled TextViews, whose clicks go
 * to the single listener stored by setOnClickListener.
 */
package com.selvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvolor.R;

import java.util.List;

/**
 * 类似标签云
 */
public class TextGroup extends ViewGroup implements View.OnClickListener {

    private final int hSpacing;  // 两个元素之间的间距
    private final int vSpacing;

    private final int mTagPaddingLeft;
    private final int mTagPaddingTop;
    private final int mTagPaddingRight;
    private final int mTagPaddingBottom;

    private OnClickListener mOnClickListener;

    public TextGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = getResources().getDisplayMetrics().density;
        // The cast truncates to whole pixels: at density 3 both spacings are 39 px, and at 1.5
        // they are 19 px.
        hSpacing = (int) (13 * scale);  // 13 dp
        vSpacing = hSpacing;

        mTagPaddingLeft    = (int) (16 * scale);  // 16dp
        mTagPaddingTop     = (int) (8 * scale);
        mTagPaddingRight   = mTagPaddingLeft;
        mTagPaddingBottom  = mTagPaddingTop;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //获取宽高的测量模式和大小
        final int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        //只有一行时宽度取内容宽度，换过行则取给定宽度
        int lineMaxHeight = 0;
        int lineSumHeight = 0;     // 已完成各行的高度之和(含行间距)
        int width = 0;
        int height = 0;
        int wrapCount = 0;  // 换行的次数
        int currentLineLeft = 0;   //当前行已占用的宽度

        //先测量所有子元素
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 获得总的View数目
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View childOfIndex = getChildAt(i);
            // 如果view的可视状态是GONE则略过
            if(childOfIndex.getVisibility() == GONE) {
                // GONE children take no room here or in onLayout, while INVISIBLE ones still do.
                continue;
            }

            // 记录当前元素的宽高(自己测量的)
            int childWidth = childOfIndex.getMeasuredWidth();
            int childHeight = childOfIndex.getMeasuredHeight();

            // 如果当前的长度大于了测量的长度(这表示需要新的一行,所以记录行数先)
            // the row's room is the width within the padding, as in onLayout
            if(currentLineLeft + childWidth > sizeWidth - getPaddingLeft() - getPaddingRight()) {
                // 行数增加
                wrapCount += 1;
                // 行高增加
                lineSumHeight += lineMaxHeight + vSpacing;
                // 对下一行的行高重新赋值
                lineMaxHeight = childHeight;
                // 对下一行的长度重置
                currentLineLeft = childWidth + hSpacing;

            } else {
                //记录每一行最大高度
                lineMaxHeight = Math.max(lineMaxHeight, childHeight);
                // 如果当前宽度不超过自身宽度，则叠加
                currentLineLeft += childWidth + hSpacing;
            }
        }

        // lineSumHeight holds only finished rows, so the last row's tallest child is added here. A
        // first child wider than the row still counts as a wrap and leaves an empty row of
        // vSpacing above it, which onLayout reproduces.
        height += lineSumHeight + lineMaxHeight;  // 把最后一行高度算上
        height += getPaddingTop() + getPaddingBottom();
        if(wrapCount == 0) {
            // currentLineLeft includes hSpacing after the last child too; for example, children of
            // 100 and 60 px with 39 px spacing give 238.
            width = getPaddingLeft() + getPaddingRight() + currentLineLeft;
        } else {
            // Once any row has wrapped, the full offered width is claimed, even in AT_MOST mode.
            width = sizeWidth;
        }

        //EXACTLY 模式下直接使用给定的尺寸
        setMeasuredDimension((measureModeWidth == MeasureSpec.EXACTLY) ? sizeWidth : width,
                (measureModeHeight == MeasureSpec.EXACTLY ? sizeHeight : height));
    }

    /**
     * l：相对父布局的左边位置
     * t：相对父布局的上边位置
     * r：相对父布局的右边位置
     * b：相对父布局的下边位置
     * @param changed 位置是否发生变化
     * @param l 左边
     * @param t 上边
     * @param r 右边
     * @param b 下面
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 当前行的开始边框结束,有效路线宽度
        int width = r - l - getPaddingRight();
        // The wrap test below, cl + cWidth > r - l - paddingRight with cl starting at paddingLeft,
        // is the same as the one in onMeasure, since both leave out the left and right padding.
        int cl = getPaddingLeft();
        int ct = getPaddingTop();
        // 这里定义当前行的行高
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childOfIndex = getChildAt(i);
            if(childOfIndex.getVisibility() == GONE) {
                continue;
            }
            // 拿到测量的宽高
            int cWidth = childOfIndex.getMeasuredWidth();
            int cHeight = childOfIndex.getMeasuredHeight();

            // 判断是不是要开始另起一行了
            if(cl + cWidth > width) {
                //另起一行就：左边回归, 高度下移, 行高重等于下一行的行高
                cl = getPaddingLeft();
                ct += lineHeight + vSpacing;
                lineHeight = cHeight;
            } else {
                //如果不另起一行，就记录该行的行高（因为行高依赖于最大行高）
                    lineHeight = Math.max(lineHeight, cHeight);
            }
            // 布局摆放 cl = cureentLeft ct = currentTop
            childOfIndex.layout(cl, ct, cl + cWidth, ct + cHeight);
            //然后移动位置
            cl += cWidth + hSpacing;
        }
    }

    /**
     * 设置相应的 TextList
     * @param list_tag
     */
    public void setTextList(List<String> list_tag) {
        // Existing children are dropped first, so each call replaces the whole set, and an empty
        // list leaves the group empty.
        removeAllViews();
        int index = 0;
        for (String str_tag:list_tag) {
            TextView tv_tag = new TextView(getContext());
            //设置参数的填充
            tv_tag.setPadding(mTagPaddingLeft, mTagPaddingTop, mTagPaddingRight, mTagPaddingBottom);
            tv_tag.setBackgroundResource(R.drawable.round_rect_white_light);
            // Every tag gets the same id, so the id cannot tell them apart; the Integer tag set
            // below, 0-based in list order, tells which one was clicked.
            tv_tag.setId(R.id.tv_key);
            // Clicks go to this group's onClick, which passes the tapped TextView on to the stored
            // listener, or drops the click if none is set.
            tv_tag.setOnClickListener(this);
            tv_tag.setTextColor(0xff383f56);
            tv_tag.setTextSize(15f);
            tv_tag.setText(str_tag);
            tv_tag.setTag(index);   // 将当前的标签也加入到控件当中，方便之后的筛选判断
            addView(tv_tag);   // 加入元素当中
            index++;
        }
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The super method is not called, so the group itself gets no click listener and only the
        // tags report clicks.
        this.mOnClickListener = onClickListener;
    }
}
