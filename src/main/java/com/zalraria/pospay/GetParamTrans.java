/*
 * Completes a parameter fetch as soon as the device connects. The task's background step returns
 * true without doing any work, so onPostExecute clears the processing flag and calls
 * onTransSucceed when a listener is set.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.zalraria.ui.App;

/**
 * 获取参数处理
 */
public class GetParamTrans extends BaseTrans {
	
	/**
	 * 
	 * @param bundle
	 *            bundle参数
	 * @param handler
	 *            UIhandler
	 */
	public GetParamTrans(android.os.Bundle bundle, android.os.Handler handler) {
		super(bundle, handler);
	}
	
	@Override
	public void deviceConnected() {
		new GetParamTask().execute("");
	}

	@Override
	public String getTransName() {
		return "获取参数";
	}

	
	class GetParamTask extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// Always returns true, so the failure branch in onPostExecute is not reached.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			App.getInstance().setTransProcessing(false);
			if (result) {				
				if(transHandlerListener!=null){
					transHandlerListener.onTransSucceed();
				}
			} else {
				if(transHandlerListener!=null){
					transHandlerListener.onTransFailed();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}
}
