/*
 * Card item that inflates item_card_view into itself and sets its name and image from the
 * ItemCardView styleable.
 */
package com.zalraria.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;

public class ItemCardView extends RelativeLayout{
	private Context mContext;
	private ImageView cardImage;
	private TextView cardName;

	public ItemCardView(Context context) {
		super(context);
		this.mContext = context;
		initView(this.mContext,null);
	}

	public ItemCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView(this.mContext,attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		View v = View.inflate(context, R.layout.item_card_view, this);
		if (v != null) {
			cardImage = (ImageView) v.findViewById(R.id.card_image);
			cardName = (TextView) v.findViewById(R.id.card_name);
			if (attrs != null) {
				// Index 0 is read as the card name and index 1 as the image; the TypedArray exists
				// only when attrs were given and is recycled once both are read.
				TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemCardView);
				if(cardName!=null){
					String cname = ta.getString(0);
					cardName.setText(cname);
				}
				if(cardImage!=null){
					Drawable drawable = ta.getDrawable(1);
					// An absent image attribute gives null, which clears any image set by the
					// layout.
					cardImage.setImageDrawable(drawable);
				}
				
				ta.recycle();
			}
		}
	}
}
