/*
 * Renders each ShopOrder as an item_order_detail row: goods image, name, creation time, unit and
 * total price, quantity, order id and a status line. The status text and color come from a chain
 * of checks on the order status, then the pay type, then the pay or send status. Views are looked
 * up once per inflated row and reused through a ViewHolder tag.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.model.ShopOrder;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.xUtilsImageLoader;

import java.util.ArrayList;

public class ShopOrderListAdapter extends AbstractListAdapter<ShopOrder> {
	/**
	 * Loads the goods images; no default loading image is configured here.
	 */
	xUtilsImageLoader loader = null;
	public ShopOrderListAdapter(Context context, ArrayList<ShopOrder> list) {
		super(context, list);
		loader = new xUtilsImageLoader(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null != convertView) {
			holder = (ViewHolder) convertView.getTag();

		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_order_detail, parent, false);

			holder.imgGoods = (ImageView) convertView
					.findViewById(R.id.img_goods);
			holder.textGoodsName = (TextView) convertView
					.findViewById(R.id.text_goods_name);
			holder.textTransTime = (TextView) convertView
					.findViewById(R.id.text_trans_time);
			holder.textPrice = (TextView) convertView
					.findViewById(R.id.text_price);
			holder.textTotalPrice = (TextView) convertView
					.findViewById(R.id.text_total_price);
			holder.textOrderStatus = (TextView) convertView
					.findViewById(R.id.text_order_status);
			holder.textOrderId = (TextView) convertView
					.findViewById(R.id.text_order_id);
			holder.textGoodsNum = (TextView) convertView
					.findViewById(R.id.text_goods_num);

			convertView.setTag(holder);
		}
		try {
			ShopOrder order = mList.get(position);
			String payStatus = order.getPayStatus();//0未支付 1处理中
			String sendStatus = order.getSendStatus();//0未发货
			String payType = order.getPayType();//1快递到付 2e币包邮
			loader.display(holder.imgGoods, order.getGoodsImageUrl());
			holder.textGoodsName.setText(order.getGoodsName());
			// Its own try means a missing creation date does not stop the prices, quantity and
			// status below from being set; the T is swapped for a space.
			try {
				holder.textTransTime.setText(order.getCreateDate().replace("T",
						" "));
			} catch (Exception e) {
				
			}
			
			// Both prices go through PayUtils.formatAmountFTY and then PayUtils.formatAmount with
			// a null second argument; the unit price gets a yuan sign in front and the 元 suffix,
			// the total only the suffix.
			holder.textPrice.setText("￥"
					+ PayUtils.formatAmount(
							PayUtils.formatAmountFTY(order.getPrice()), null)
					+ "元");
			holder.textTotalPrice.setText(PayUtils.formatAmount(
					PayUtils.formatAmountFTY(order.getTotalPrice()), null)
					+ "元");
			holder.textGoodsNum.setText("数量："
					+ order.getGoodsNumber());
			holder.textOrderId.setText(order.getOrderId());

			// Order status "1" wins over everything else and sets the cancel text without changing
			// the color. If no pay type "0", "1" or "2" matches, the status line is not set.
			if(order.getOrderStatus() != null && order.getOrderStatus().equals("1")){
				holder.textOrderStatus.setText("订单取消");
			}else if(payType.equals("0")){
				// Pay type "0" is the only branch that reads payStatus: null or "0" is unpaid in
				// orange, "1" is processing in light gray, and any other value is paid, split by
				// sendStatus.
				if(payStatus == null||payStatus.equals("0")){
					holder.textOrderStatus.setText("未支付");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.orange));
				}else if(payStatus.equals("1")){
					holder.textOrderStatus.setText("订单处理中");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.lightgray));
				}else{
					if(sendStatus==null||sendStatus.equals("0")){
						holder.textOrderStatus.setText("支付成功，未发货");
						holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.gray));
					}else{
						holder.textOrderStatus.setText("支付成功，已发货");
						holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.green));
					}
				}
			}else if(payType.equals("1")){
				//快递到付
				if(sendStatus==null||sendStatus.equals("0")){
					// For pay types "1" and "2" only sendStatus matters: null or "0" gives the
					// not-shipped text in gray, and anything else the shipped text in green.
					holder.textOrderStatus.setText("快递到付，未发货");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.gray));
				}else{
					holder.textOrderStatus.setText("快递到付，已发货");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.green));
				}
			}else if(payType.equals("2")){
				//e币包邮
				if(sendStatus==null||sendStatus.equals("0")){
					holder.textOrderStatus.setText("e币包邮，未发货");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.gray));
				}else{
					holder.textOrderStatus.setText("e币包邮，已发货");
					holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.green));
				}
			}
			
		} catch (Exception e) {

		}
		return convertView;
	}

	/**
	 * Holds the row's eight views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		ImageView imgGoods;
		TextView textGoodsName;
		TextView textPrice;
		TextView textTotalPrice;
		TextView textOrderId;
		TextView textTransTime;
		TextView textOrderStatus;
		TextView textGoodsNum;
	}
}
