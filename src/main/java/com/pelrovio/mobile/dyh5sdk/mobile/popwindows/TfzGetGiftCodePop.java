/*
 * Shows a popup with a gift's code and a copy button that puts the code on the clipboard and
 * closes the popup. With no handler passed in, the popup is shown at once using the code already
 * in the gift data. With a handler, the constructor instead asks SystemService for a code, and
 * mGiftPopHandler gets the reply. It shows the popup only when the reply's ret is "1", then asks
 * for fresh gift data, which goes back to the caller's handler. mGiftCodeStr is shared between the
 * constructor, the reply handler and the copy listener.
 */
package com.pelrovio.mobile.dyh5sdk.mobile.popwindows;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.mobile.dyh5sdk.mobile.TfzPlatform;
import com.pelrovio.mobile.dyh5sdk.mobile.status.TfzBaseInfo;
import com.pelrovio.mobile.dyh5sdk.mobile.utils.ImageUtils;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftCodeJBean;
import com.pelrovio.mobile.dyh5sdk.sdk.net.model.GiftFragmentJBean;
import com.pelrovio.mobile.dyh5sdk.sdk.net.service.SystemService;
import com.pelrovio.mobile.dyh5sdk.statistics.util.ToastUtils;
import com.pelrovio.mobile.dyh5sdk.statistics.util.Util;
import com.pelrovio.mobile.h5sdk.R;

public class TfzGetGiftCodePop extends PopupWindow {


    private View mPopView;
    private Button mBtnCopy;
    private TextView mGiftName;
    private RelativeLayout mRelat_GettingCode;
    private RelativeLayout mRelat_GiftCode;
    private RelativeLayout mRelat_GiftTitle;
    private TextView mGiftCode;
    private ImageView mIcon;
    private Activity mActivity;
    private String mGiftCodeStr;
    private Handler mGiftHandler;

    public TfzGetGiftCodePop(final Activity context, int width, int height, final GiftFragmentJBean.GiftDatas giftDatas, Button button, Handler giftHandler) {

        mActivity = context;
        mGiftCodeStr = giftDatas.getCode();
        mGiftHandler = giftHandler;

        mPopView = LayoutInflater.from(context).inflate(R.layout.tfz_getgiftcode_pop, null);
        mRelat_GettingCode = (RelativeLayout) mPopView.findViewById(R.id.tfz_relat_getgift_getting);
        mRelat_GiftCode = (RelativeLayout) mPopView.findViewById(R.id.tfz_relat_giftcode);
        mRelat_GiftTitle = (RelativeLayout) mPopView.findViewById(R.id.tfz_relat_gifttitle);
        // With no code yet, only the "getting" layout is shown and the background is made fully
        // transparent; a successful reply in mGiftPopHandler reverses both.
        if (mGiftCodeStr == null) {
            mRelat_GettingCode.setVisibility(View.VISIBLE);
            mRelat_GiftTitle.setVisibility(View.GONE);
            mRelat_GiftCode.setVisibility(View.GONE);
            mPopView.getBackground().setAlpha(0);
        }

        mIcon = (ImageView) mPopView.findViewById(R.id.tfz_img_icon_giftdetail);
        mGiftName = (TextView) mPopView.findViewById(R.id.tfz_giftname_detail);
        mGiftCode = (TextView) mPopView.findViewById(R.id.tfz_tv_giftcode);
        mGiftCode.setText(mGiftCodeStr);
        mBtnCopy = (Button) mPopView.findViewById(R.id.tfz_getgiftcode_copy);

        mBtnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Reads mGiftCodeStr at click time, so a code that arrives later through
                // mGiftPopHandler is the one copied.
                ClipData clipData = ClipData.newPlainText("kkk", mGiftCodeStr);
                cmb.setPrimaryClip(clipData);
                Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
        this.setContentView(mPopView);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In landscape the caller's width is used; in portrait the popup takes 90% of the screen
        // width, for example 1080 px gives 972 px.
        if (dm.widthPixels > dm.heightPixels) {
            this.setWidth(width);
            this.setHeight(height);
        } else {
            this.setWidth((int) (dm.widthPixels * 0.9));
            this.setHeight(height);
        }
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(dw);
        // Here showing is deferred: the popup appears only from mGiftPopHandler after a reply with
        // ret "1", so a failed request never displays it. The -10000 passed here is the failure
        // value the handler checks for.
        if (mGiftHandler != null) {
            SystemService.getInstance().getGiftCodeData(TfzBaseInfo.gAppId,
                    Util.getDeviceParams(mActivity),
                    giftDatas.getHd(),
                    TfzBaseInfo.gSessionObj.getSessionid(),
                    mGiftPopHandler,
                    10013,
                    -10000,
                    TfzPlatform.getInstance().tfzGetAccount(mActivity),
                    TfzPlatform.getInstance().tfzGetUid());
        } else {
            // With no handler the code from the gift data is shown directly and no request is
            // made.
            showAtLocation(getContentView(), Gravity.CENTER, 0, 0);
            ImageUtils.setBackGroundAlpha(this, mActivity);
        }
    }

    /**
     * Gets the gift-code reply: what 0 is ignored, -10000 closes the popup with a network-failure
     * toast, and anything else is read as a GiftCodeJBean. A null obj or a null code leaves the
     * popup unchanged and hidden.
     */
    private Handler mGiftPopHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                return;
            }
            if (msg.what == -10000) {
                //网络异常，领取失败
                dismiss();
                ToastUtils.toastShow(mActivity, "网络异常，领取失败");
            } else {
                if (msg.obj != null) {
                    GiftCodeJBean data = (GiftCodeJBean) msg.obj;
                    mGiftCodeStr = data.getCode();
                    if (mGiftCodeStr != null) {
                        mRelat_GettingCode.setVisibility(View.GONE);
                        mRelat_GiftTitle.setVisibility(View.VISIBLE);
                        mRelat_GiftCode.setVisibility(View.VISIBLE);
                        // The layouts have already been switched above; only ret "1" actually
                        // shows the popup, and any other ret just shows a failure toast.
                        if (data.getRet().equals("1")) {
                            mGiftCode.setText(data.getCode());
                            mPopView.getBackground().setAlpha(255);
                            showAtLocation(TfzGetGiftCodePop.this.getContentView(), Gravity.CENTER, 0, 0);
                            ImageUtils.setBackGroundAlpha(TfzGetGiftCodePop.this, mActivity);
                            // After a successful claim, gift data is requested again and the
                            // result goes to the caller's mGiftHandler, using the same -10000
                            // failure value.
                            SystemService.getInstance().getGiftData(TfzBaseInfo.gAppId,
                                    Util.getDeviceParams(mActivity),
                                    mGiftHandler,
                                    10013,
                                    -10000,
                                    TfzBaseInfo.gSessionObj.getSessionid(),
                                    TfzPlatform.getInstance().tfzGetAccount(mActivity),
                                    TfzPlatform.getInstance().tfzGetUid());

                        } else {
                            Toast.makeText(mActivity, "领取失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

}
