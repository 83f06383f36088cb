/*
 * Lists the shop's receiving addresses in item_shop_address rows and carries out the row actions:
 * set as default, delete after a confirm dialog, and edit. Delete and set-default each post a
 * command to Constants.SHOP_URL on a new thread and read the JSON success and message fields. They
 * post the outcome back through the owning ShopAddressListActivity, which reloads through
 * getAddressList on success. Edit hands the address over through a static field before opening
 * ShopAddAddressActivity.
 */
package com.zalraria.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.common.Constants;
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.ShopAddAddressActivity;
import com.zalraria.ui.ShopAddressListActivity;
import com.zalraria.ui.ShopBuyerInfoActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DialogUtils.DialogListener;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.xUtilsImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopAddressListAdapter extends AbstractListAdapter<ShopReceivingAddress>{
	xUtilsImageLoader loader = null;
	/**
	 * The owning screen, kept with its own type so the adapter can call getAddressList and
	 * startActivityForResult on it; it also serves for runOnUiThread and the Toasts.
	 */
	ShopAddressListActivity activity;
	public ShopAddressListAdapter(ShopAddressListActivity activity, ArrayList<ShopReceivingAddress> list) {
		super(activity, list);
		this.activity = activity;
		loader = new xUtilsImageLoader(mContext);
		loader.getBitmapUtils().configDefaultLoadingImage(R.drawable.shop_pic_default);
	}
	
	//删除地址
	public void deleteAddress(final ShopReceivingAddress detail){
		// The network call runs off the main thread, so every UI change below is posted back with
		// activity.runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "deleteAddress");
				map.put("id", detail.getId());
				try {
					String result = HttpUtils.httpPost(Constants.SHOP_URL, map);
					// A null or empty reply does nothing at all: no Toast and no reload.
					if (null != result && !result.equals("")) {
						JSONObject object = new JSONObject(result);
						boolean success = object.getBoolean("success");
						// message is read before success is checked, so a reply without it throws
						// and ends in the network-error Toast even when success is true.
						final String message = object.getString("message");
						if (success) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// If the deleted address is the one held in
									// ShopBuyerInfoActivity.receivingAddress, that static
									// reference is cleared so it no longer points at a deleted
									// entry.
									if(ShopBuyerInfoActivity.receivingAddress != null
											&& detail.getId().equals(ShopBuyerInfoActivity.receivingAddress.getId())){
										ShopBuyerInfoActivity.receivingAddress = null;
									}
									activity.getAddressList();
								}
							});
						}else{
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, "删除失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				} 
			}
		}).start();
	}
	
	public void editAddress(final ShopReceivingAddress selectAddress){
		// The address travels through this static field, not the Intent, so it must be set before
		// the activity starts; only the isEdit flag goes in the extras.
		ShopAddressListActivity.selectAddress = selectAddress;
		Intent intent = new Intent(activity,ShopAddAddressActivity.class);
		intent.putExtra("isEdit", true);
		// Started for a result with request code 1, so the result comes back to the owning
		// activity.
		activity.startActivityForResult(intent, 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null != convertView) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shop_address, parent, false);

			holder.textLinkman = (TextView) convertView.findViewById(R.id.text_linkman);
			holder.textTel = (TextView) convertView.findViewById(R.id.text_tel);
			holder.textAddress = (TextView) convertView.findViewById(R.id.text_address);
			holder.layoutIsDefault = (LinearLayout) convertView.findViewById(R.id.layout_is_default);
			holder.imgIsDefault = (ImageView) convertView.findViewById(R.id.img_is_default);
			holder.textIsDefault = (TextView) convertView.findViewById(R.id.text_is_default);
			holder.layoutDelete = (LinearLayout) convertView.findViewById(R.id.layout_delete);
			holder.layoutEdit = (LinearLayout) convertView.findViewById(R.id.layout_edit);

			convertView.setTag(holder);
		}
		try {
			final ShopReceivingAddress detail = mList.get(position);
			holder.textLinkman.setText(detail.getLinkman());
			holder.textTel.setText(detail.getTel());
			holder.textAddress.setText(detail.getAddress());
			// A null flag counts the same as "0": the row offers the set-default action, while any
			// other value marks it as the current default.
			if (detail.getIsDefault() == null||detail.getIsDefault().equals("0")) {
				holder.textIsDefault.setText("设置默认地址");
				holder.imgIsDefault.setImageResource(R.drawable.icon_daddr);
				holder.layoutIsDefault.setBackgroundResource(R.color.transparent);
				holder.layoutIsDefault.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setAddressDefault(detail);
					}
				});
			}else{
				holder.textIsDefault.setText("默认地址");
				holder.imgIsDefault.setImageResource(R.drawable.icon_daddr_select);
				holder.layoutIsDefault.setBackgroundResource(R.drawable.daddr_bg);
				// A recycled row may still hold the set-default click of the address it showed before.
				holder.layoutIsDefault.setOnClickListener(null);
			}
			
			holder.layoutDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletion runs only when the dialog reports button 1; any other button does
					// nothing here.
					DialogUtils.confirmDialog("是否删除", "是否删除该地址", (BaseActivity)mContext,new DialogListener() {
						
						@Override
						public void onClick(int button) {
							if(button == 1){
								deleteAddress(detail);
							}
						}
					});
				}
			});
			
			// Set on every bind, like the delete listener, so the captured detail matches what the
			// row now shows.
			holder.layoutEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					editAddress(detail);
				}
			});
		} catch (Exception e) {
			
		}
		return convertView;
	}
	
	//设置地址为默认
	public void setAddressDefault(final ShopReceivingAddress detail){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "setAddressDefault");
				// Unlike delete, this command also sends the merchant number from App's user info
				// along with the address id.
				map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
				map.put("id", detail.getId());
				try {
					String result = HttpUtils.httpPost(Constants.SHOP_URL, map);
					if (null != result && !result.equals("")) {
						JSONObject object = new JSONObject(result);
						boolean success = object.getBoolean("success");
						final String message = object.getString("message");
						// On success only the list is reloaded; the default flag on each row then
						// comes from the fresh list, not from a local change.
						if (success) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									activity.getAddressList();
								}
							});
						}else{
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, "设置失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				} 
			}
		}).start();
	}
	
	/**
	 * Caches the row's eight views, stored as the row's tag when it is first inflated.
	 */
	public static class ViewHolder {
		TextView textLinkman;
		TextView textTel;
		TextView textAddress;
		LinearLayout layoutIsDefault;
		ImageView imgIsDefault;
		TextView textIsDefault;
		LinearLayout layoutDelete;
		LinearLayout layoutEdit;
	}
}
