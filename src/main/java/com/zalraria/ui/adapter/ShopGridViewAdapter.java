/*
 * Fills item_shop_goods grid cells with a product image loaded through xUtilsImageLoader, the
 * name, the actual price and a struck-through market price. The constructor reads the screen size
 * once, and getView sizes each image as a square of half the screen width minus 10 pixels.
 */
package com.zalraria.ui.adapter;

import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.model.ShopGoods;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.xUtilsImageLoader;

import java.util.List;

public class ShopGridViewAdapter extends AbstractListAdapter<ShopGoods>{
	xUtilsImageLoader loader = null;
	int screenWidth;
	int screenHeight;
	public ShopGridViewAdapter(BaseActivity context, List<ShopGoods> list) {
		super(context, list);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Images still loading show shop_small_pic_default, set once here for every cell.
		loader = new xUtilsImageLoader(mContext);
		loader.getBitmapUtils().configDefaultLoadingImage(R.drawable.shop_small_pic_default);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null != convertView) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shop_goods, parent, false);

			holder.imgGoods = (ImageView) convertView.findViewById(R.id.img_goods);
			holder.textGoodsName = (TextView) convertView.findViewById(R.id.text_goods_name);
			holder.textPrice = (TextView) convertView.findViewById(R.id.text_price);
			holder.textMarketPrice = (TextView) convertView.findViewById(R.id.text_market_price);

			convertView.setTag(holder);
		}
		try {
			ShopGoods model = mList.get(position);
			String url = model.getImageUrl();
			loader.display(holder.imgGoods,url);
			LayoutParams layoutParams = holder.imgGoods.getLayoutParams();
			// Width and height are both half the screen width less 10 px, so the image is square;
			// on a 1080 px wide screen that is 1080/2-10 = 530 px each way.
			layoutParams.width = screenWidth/2-10;
			layoutParams.height = screenWidth/2-10;
			holder.imgGoods.setLayoutParams(layoutParams);
			holder.textGoodsName.setText(model.getName());
			holder.textPrice.setText("￥"+model.getActualPrice());
			holder.textMarketPrice.setText("市价:￥"+model.getMarketPrice());
			// setFlags replaces all the paint's flags with the strike-through flag alone, and it
			// is applied again on every bind.
			holder.textMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
		} catch (Exception e) {
			
		}
		return convertView;
	}
	
	public static class ViewHolder {

		ImageView imgGoods;
		TextView textGoodsName;
		TextView textPrice;
		TextView textMarketPrice;
	}
	
}
