/*
 * Lets a merchant apply for T0 (D+0) settlement by uploading a handheld ID photo. A chosen picture
 * arrives in selectedPicPath, which clears any earlier bytes and starts processPic; processPic
 * encodes the image on a worker thread into the shared volatile fields. The next button starts
 * another worker that waits for those bytes, posts them with the merchant number as a multipart
 * request, and reports the server's answer. On opening, a T0 status of "3" shows the stored
 * refusal reason.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PictureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * T0申请Activity
 *
 */
public class OpenT0Activity extends BasePhotoActivity {

    @ViewInject(R.id.layout_refuse)
    private LinearLayout layoutRefuse;

    @ViewInject(R.id.text_refuse_info)
    private TextView textRefuseInfo;

    @ViewInject(R.id.layout_photo_tip)
    private RelativeLayout layoutPhotoTip;

    @ViewInject(R.id.imgPhoto)
    private ImageButton mImageButtonUploadPhoto;

    /**
     * Shown while the image wait and upload run; dismissed on the UI thread once the upload
     * returns or an exception ends the worker.
     */
    ProgressDialog progressDialog;

    /**
     * handheldIdPic is filled in on a background thread by processPic. isSelectPhoto becomes true
     * as soon as a path is chosen, before those bytes exist, and false again if they cannot be made.
     */
    String handheldIdPicPath = "";
    volatile byte[] handheldIdPic = null;
    volatile boolean isSelectPhoto = false;

    /**
     * 单击：上传照片
     *
     * @param view
     */
    @OnClick(R.id.btn_upload_photo)
    public void onUploadPhotoButtonClick(View view) {
        // Shows the photo tip overlay first; the picker is opened only from the overlay's own
        // button.
        layoutPhotoTip.setVisibility(View.VISIBLE);
    }

    /**
     * 单击：照片提示
     *
     * @param view
     */
    @OnClick(R.id.btn_photo_tip)
    public void onPhotoTipButtonClick(View view) {
        layoutPhotoTip.setVisibility(View.GONE);
        // The picture chosen for this button comes back to selectedPicPath with the same button,
        // which routes it to slot 1.
        getPhoto(mImageButtonUploadPhoto, 498, 420);
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        finish();
    }

    /**
     * 单击：下一步
     *
     * @param view
     */
    @OnClick(R.id.btn_next)
    public void onNextButtonClick(View view) {
        // isSelectPhoto is set as soon as a path is chosen, so the image may still be encoding
        // when this check passes; the worker below waits for it.
        if (!isSelectPhoto) {
            Toast.makeText(this, "请选择一张照片", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = ProgressDialog.show(this, "", "正在处理图像，请稍后...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Polls every 300 ms until processPic has stored the encoded image, or has
                        // found that it cannot be read.
                        while (handheldIdPic == null) {
                            // processPic clears isSelectPhoto when encoding fails, so the wait
                            // ends with a message instead of looping forever, and the user has to
                            // pick the photo again.
                            if (!isSelectPhoto) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(OpenT0Activity.this, "照片读取失败，请重新选择!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }

                        }
                        //POST提交
                        Map<String, Object> files = new HashMap<String, Object>();
                        // Sent as a file part named handheldIdPic, with the merchant number as the
                        // form field identifying the applicant.
                        files.put("handheldIdPic", handheldIdPic);

                        Map<String, String> params = new HashMap<>();
                        params.put("cmd", "applyT0");
                        params.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
                        // Blocks this worker thread until the server answers; the dialog is
                        // dismissed right after, whatever the outcome.
                        String response = HttpUtils.post(Constants.T0_URL, params, files);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                        // A null response means the request failed; otherwise the JSON must have
                        // success and message, or the parse catch shows the failure toast.
                        if (response != null) {
                            try {
                                JSONObject jsonData = new JSONObject(response);
                                final boolean success = jsonData.getBoolean("success");
                                final String message = jsonData.getString("message");
                                if (success) {
                                    /** 申请成功 **/
                                    OpenT0Activity.this.setResult(RESULT_OK);
                                    // The result was set before this dialog, so the caller gets
                                    // RESULT_OK once the user closes it and the activity finishes.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtils.alertDialog("申请提示", "申请开通商户D+0成功，请等待审核", R.drawable.icon_success, OpenT0Activity.this, new DialogUtils.DialogListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    OpenT0Activity.this.finish();
                                                }
                                            });

                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A refusal keeps the activity open with the encoded
                                            // photo still held, so the user can press next again
                                            // without reselecting.
                                            Toast.makeText(OpenT0Activity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                // 数据解析错误，提示错误信息
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(OpenT0Activity.this, "申请开通商户D+0失败，请重新调用\"重置终端信息\"!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 连接服务器失败，提示错误信息
                                    Toast.makeText(OpenT0Activity.this, "申请开通商户D+0失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    } catch (Exception e) {
                        // 未知异常，提示错误信息
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Covers exceptions outside the response handling, such as while
                                // building the request; it dismisses the dialog itself because the
                                // earlier dismiss may not have been posted.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(OpenT0Activity.this, "申请开通商户D+0时报错!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }).start();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_t0);
        ViewUtils.inject(this);
        initView();
    }


    @Override
    protected void initView() {
        super.initView();
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        // Status "3" shows the refusal block with the reason from user info; any other status
        // hides it.
        if (getUserInfo().getMerchantT0Status().equals("3")) {
            /** T0申请失败 **/
            layoutRefuse.setVisibility(View.VISIBLE);
            textRefuseInfo.setText(getUserInfo().getT0RefuseReason());
        } else {
            layoutRefuse.setVisibility(View.GONE);
        }

    }


    /**
     * 图片处理
     *
     * @param idx
     * @param path
     */
    public void processPic(final int idx, final String path) {
        // The image is encoded off the UI thread. Slot 1 is the handheld ID photo. If encoding
        // fails, the photo counts as not chosen, which ends the wait in onNextButtonClick.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The bytes are stored only for slot 1; for any other idx the image is encoded
                    // and then dropped.
                    byte[] buffer = PictureUtils.bitmapToBytes(path);
                    if (idx == 1)
                        handheldIdPic = buffer;
                } catch (Exception e) {
                    if (idx == 1)
                        isSelectPhoto = false;
                }
            }
        }).start();
    }

    @Override
    public void selectedPicPath(ImageButton btn, String picPath) {
        // Only the handheld photo button is handled; a path reported for any other button is
        // ignored.
        switch (btn.getId()) {
            case R.id.imgPhoto:
                handheldIdPicPath = picPath;
                isSelectPhoto = true;
                // The bytes of an earlier photo must not be sent in place of this one.
                handheldIdPic = null;
                processPic(1, picPath);
                break;
        }
    }

}
