/*
 * Base for list adapters that hold a list given by the caller and report its size and items, while
 * subclasses supply getView.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：保存调用方传入的列表本身（不复制），列表为null时没有数据
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList;

	public AbstractListAdapter(Context context) {
		this(context, null);
	}

	public AbstractListAdapter(Context context, List<T> list) {
		this.mContext = context;
		this.mList = list;
	}

	/** 替换数据并刷新 */
	public void setData(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so an adapter can be built before its data arrives and
		// filled later through setData.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not follow an item across setData calls.
		return position;
	}
}
