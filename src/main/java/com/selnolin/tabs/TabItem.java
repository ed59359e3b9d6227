/*
 * Holds a tab's text, icon and layout resource as declared in XML, read once from the TabItem
 * styleable attributes into final fields. The values are fixed at construction.
 */
package com.selnolin.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.TintTypedArray;

public class TabItem extends View {
    public final CharSequence text;
    public final Drawable icon;
    public final int layoutResId;

    public TabItem(Context context) {
        this(context, null);
    }

    @SuppressLint("RestrictedApi")
    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取我们自定义的属性集合
        final TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TabItem);
        text = typedArray.getText(R.styleable.TabItem_android_text);
        icon = typedArray.getDrawable(R.styleable.TabItem_android_icon);
        // Defaults to 0 when no layout attribute is given.
        layoutResId = typedArray.getResourceId(R.styleable.TabItem_android_layout, 0);
        // The values have already been read, so the array can be recycled here.
        typedArray.recycle();
    }
}
