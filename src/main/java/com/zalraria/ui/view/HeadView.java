/*
 * Title bar that inflates item_head into itself and fills the title and an optional right-hand
 * link from layout attributes.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;

/**
 *@Description: 头部视图
 */
public class HeadView extends RelativeLayout{

    private TextView textTitle;//标题
    private TextView textRightLink;//跳转链接


    public HeadView(Context context) {
        super(context);
        initView(context,null);
    }

    public HeadView(Context context,AttributeSet attrs) {
        super(context,attrs);
        initView(context,attrs);
    }

    private void initView(Context context,AttributeSet attrs) {
        View view =  View.inflate(context, R.layout.item_head,this);
        textTitle = (TextView) view.findViewById(R.id.text_title);
        textRightLink = (TextView) view.findViewById(R.id.txt_right_link);
        // Attributes are read by position in the HeadView styleable: 0 is the title, 1 the link
        // background, 2 whether the link shows, 3 the link text; with the one-argument constructor
        // attrs is null, so the views keep what item_head sets.
        if(attrs!=null){
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeadView);
        String title = ta.getString(0);
        if(textTitle!=null){
            textTitle.setText(title);
        }
        if(textRightLink!=null){
            Drawable drawable = ta.getDrawable(1);
            // A missing background attribute yields null, which removes any background the layout
            // gave the link.
            textRightLink.setBackground(drawable);
            boolean link = ta.getBoolean(2, false);
            if(link){
                String linktxt = ta.getString(3);
                textRightLink.setText(linktxt);
                textRightLink.setVisibility(VISIBLE);
            }else{
                textRightLink.setVisibility(GONE);
            }
        }
            ta.recycle();
        }
    }
}
