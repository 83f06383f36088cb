// Stand-in for the share SDK's cn.sharesdk.onekeyshare.ShareListener: the outcome of a share.
package cn.sharesdk.onekeyshare;

public interface ShareListener {
	void success();

	void info(String info);

	void failure();

	void cancel();
}
