/*
 * Shows the ID name and number read by OCR, along with the card photos, so the user can check them
 * and confirm. newInstance puts the OCR result and a ConfirmComponent into the fragment arguments,
 * and onAttach reads them back. initLayout then fills the form, where values already held in the
 * static AuthBuilder fields take priority over the OCR values. The start button calls confirm,
 * which validates the input and writes it into AuthBuilder. When nothing was changed it reports
 * success to the host at once; otherwise updateOcrInfo sends the edited values in a background
 * task and reports the server's answer through mHost.
 */
package com.lorritor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.AsyncTaskRegistry;
import com.lorritor.api.AuthBuilder;
import com.lorritor.LivenessNetworkClient;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.ConfirmBean;
import com.lorritor.module.IDResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.BitmapFillet;
import com.lorritor.util.IDCard;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.ULog;
import com.lorritor.util.Utils;
import com.lorritor.widget.shadow.ShadowProperty;
import com.lorritor.widget.shadow.ShadowViewDrawable;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmFragment extends BaseFragment {
	private LinearLayout layoutInfo;
	private ImageView imageFront, imageBack;
	private TextView tvStart, tvWarning;
	private EditText tvName, tvNo;
	/**
	 * OCR result taken from the arguments; confirm compares the edited text against it, and a
	 * successful server update overwrites its name and number.
	 */
	private IDResponse idResponse;

	/**
	 * Supplies the two flags that shape the screen: isEditable, which decides whether the number
	 * can be changed, and isSingle, which decides whether a back photo is shown.
	 */
	private ConfirmComponent component;

	/**
	 * The name is always checked. The number check depends on the OCR value: if it is masked with
	 * "**" or is already valid, the typed number is checked only when editing is allowed; if it is
	 * neither, confirm stops with the scan error whatever was typed. For example, a masked OCR
	 * number on a non-editable screen passes without any check.
	 */
	private void confirm() {
		String name = tvName.getText().toString().trim();
		String id = tvNo.getText().toString().trim();

		if (!IDCard.isChinaName(name)) {
			ToastUtil.show(getActivity(), getResources().getString(R.string.super_invalid_id_name_input), Toast.LENGTH_LONG);
			return;
		}

		if (idResponse.id_number.contains("**") || IDCard.isValidate(idResponse.id_number)) {
			if (component.isEditable() && !IDCard.isValidate(id)) {
				ToastUtil.show(getActivity(), getResources().getString(R.string.super_invalid_id_no_input), Toast.LENGTH_LONG);
				return;
			}
		} else {
			ToastUtil.show(getActivity(), getResources().getString(R.string.super_invalid_id_no_scan), Toast.LENGTH_LONG);
			return;
		}

		// Closes the soft keyboard before the screen is popped.
		Utils.hideInput(mHost, tvName.getApplicationWindowToken());

		// These statics outlive the fragment, so if the screen is opened again, initLayout fills
		// the fields from them instead of from the OCR result.
		AuthBuilder.ID_NAME = name;
		AuthBuilder.ID_NO = id;

		// When the values are unchanged no network call is made and success is reported right
		// away. Edited values go through updateOcrInfo, which reports to the host only after its
		// task finishes.
		if (name.equals(idResponse.id_name) && id.equals(idResponse.id_number)) {
			mHost.postOcrData(name, id);
			mHost.optionBack(4, new BaseResponse("000000", "交易成功", "true").toJson());
		} else {
			updateOcrInfo(name, id);
		}

		// The fragment is popped straight after the update task is started. The task's result
		// handler touches only mHost, AuthBuilder and idResponse, none of this fragment's views.
		try {
			LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name + "", "name_edit",
					AuthBuilder.ID_NAME + "", "type", "confrim"), true);
			mHost.getFragmentManager().popBackStack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel. For example, 0.5dp at density 3.0
	 * gives 1.5 + 0.5 = 2px. If the resources cannot be read, the dp value is simply truncated and
	 * returned.
	 */
	private int dip2px(Context context, float dpValue) {
		int result = (int) dpValue;
		try {
			final float scale = context.getResources().getDisplayMetrics().density;
			result = (int) (dpValue * scale + 0.5f);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Gives the info card a white background with a shadow on all four sides: a 3dp blur, shifted
	 * 0.5dp downward.
	 */
	private void initCardShadow() {
		ShadowProperty shadowProperty = new ShadowProperty().setShadowColor(0x50000000) // shadow color
				.setShadowDy(dip2px(getActivity(), 0.5f)) // shadow offset y
				.setShadowRadius(dip2px(getActivity(), 3f)) // shadow radius
				.setShadowSide(ShadowProperty.LEFT | ShadowProperty.TOP | ShadowProperty.RIGHT | ShadowProperty.BOTTOM);

		ShadowViewDrawable shadowDrawable = new ShadowViewDrawable(shadowProperty, 0xFFFFFFFF, 0, 0);
		// setBackground exists only from API 16 onward, so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layoutInfo.setBackgroundDrawable(shadowDrawable);
		} else {
			layoutInfo.setBackground(shadowDrawable);
		}

		layoutInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private void initLayout(View rootView) {
		layoutInfo = (LinearLayout) rootView.findViewById(R.id.udcredit_layout_confirm_info);

		imageFront = (ImageView) rootView.findViewById(R.id.udcredit_idCard_image_front);
		imageBack = (ImageView) rootView.findViewById(R.id.udcredit_idCard_image_back);

		tvStart = (TextView) rootView.findViewById(R.id.udcredit_idCard_confirm);
		tvWarning = (TextView) rootView.findViewById(R.id.udcredit_tv_warning);
		tvName = (EditText) rootView.findViewById(R.id.udcredit_idCard_name);
		tvNo = (EditText) rootView.findViewById(R.id.udcredit_idCard_no);

		FrameLayout imageBackLayout = (FrameLayout) rootView.findViewById(R.id.udcredit_idCard_image_back_layout);

		// A non-empty AuthBuilder value, left over from an earlier confirm, takes priority over
		// the OCR value.
		String name = TextUtils.isEmpty(AuthBuilder.ID_NAME) ? idResponse.id_name : AuthBuilder.ID_NAME;
		String no = TextUtils.isEmpty(AuthBuilder.ID_NO) ? idResponse.id_number : AuthBuilder.ID_NO;
		tvName.setText(name);
		tvNo.setText(no);

		// In editable mode the number field gets a trailing icon with 5dp spacing. Otherwise the
		// field is disabled and cannot take focus, so only the name can be changed, and it gets
		// 10dp of right padding in place of the icon.
		if (component.isEditable()) {
			tvWarning.setText(getResources().getString(R.string.super_ocr_idCard_confirm_waring));
			Drawable linkEntrance = ContextCompat.getDrawable(mHost, R.drawable.udcredit_ic_ocr_confirm_next);
			if (linkEntrance != null) {
				int drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics());
				linkEntrance.setBounds(0, 0, linkEntrance.getIntrinsicWidth(), linkEntrance.getIntrinsicHeight());
				tvNo.setCompoundDrawables(null, null, linkEntrance, null);
				tvNo.setCompoundDrawablePadding(drawablePadding);
			}
		} else {
			tvWarning.setText(getResources().getString(R.string.super_ocr_idCard_confirm_waring_name));

			int drawablePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
			tvNo.setPadding(0, 0, drawablePadding, 0);
			tvNo.setEnabled(false);
			tvNo.setFocusable(false);
			tvNo.setFocusableInTouchMode(false);
		}

		initListener();
		initCardShadow();

		LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), false);

		// Corner radius of 3dp for rounding both card photos.
		int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		try {
			byte[] frontByte = mHost.byteMap.get("sdk_idcard_front_photo");
			if (frontByte != null && frontByte.length > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves the width and the height, so the decoded bitmap holds
				// a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap bitmapOrig = BitmapFactory.decodeByteArray(frontByte, 0, frontByte.length, options);
				ULog.i("front source scale bitmap size: " + bitmapOrig.getByteCount() / 1024);
				Bitmap bitmap = BitmapFillet.fillet(bitmapOrig, radius, 15);
				imageFront.setImageBitmap(bitmap);
			}

			// A back photo is looked for only on two-sided flows. Once it is decoded, the method
			// returns so the back frame stays visible. In single mode, or when there are no back
			// bytes, the frame is hidden. If an exception occurs first, the frame's visibility is
			// left unchanged.
			if (!component.isSingle()) {
				byte[] backByte = mHost.byteMap.get("sdk_idcard_back_photo");
				if (backByte != null && backByte.length > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap bitmapOrig = BitmapFactory.decodeByteArray(backByte, 0, backByte.length, options);
					Bitmap bitmap = BitmapFillet.fillet(bitmapOrig, radius, 15);
					imageBack.setImageBitmap(bitmap);
					return;
				}
			}
			imageBackLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListener() {
		tvStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		tvWarning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	/**
	 * Packs the OCR result (Serializable) and the component (Parcelable) into the arguments, where
	 * onAttach reads them back.
	 */
	public static ConfirmFragment newInstance(IDResponse idResponse, ConfirmComponent component) {
		ConfirmFragment fragment = new ConfirmFragment();
		Bundle args = new Bundle();
		args.putSerializable("result", idResponse);
		args.putParcelable("component", component);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reading the arguments here means both fields are set before onCreateView calls
		// initLayout, which needs them.
		idResponse = (IDResponse) getArguments().getSerializable("result");
		component = getArguments().getParcelable("component");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.udcredit_fragment_confirm, container, false);
		initLayout(rootView);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ToastUtil.cancel();
		// Logs a close event with the OCR name and whatever name AuthBuilder holds at that moment.
		LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name,
				"name_edit", AuthBuilder.ID_NAME, "type", "close"), true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initTitle(view, getResources().getString(R.string.ocr_result_title));
		View toolbar = view.findViewById(R.id.udcredit_toolbar_ocr_confirm);
		// Makes the toolbar fit system windows and asks for insets to be dispatched again, so the
		// new setting takes effect.
		toolbar.setFitsSystemWindows(true);
		ViewCompat.requestApplyInsets(toolbar);
	}

	/**
	 * Shows a progress indicator and runs the update in the background. onPreExecute registers the
	 * task with AsyncTaskRegistry. doInBackground serialises a ConfirmBean with Gson and sends it
	 * through LivenessNetworkClient. params[0] is the name and params[1] is the number, matching
	 * the argument order of execute(name, identity).
	 */
	@SuppressLint("StaticFieldLeak")
	public void updateOcrInfo(final String name, final String identity) {
		mHost.setProgress("处理中...");
		AsyncTask<String, Void, BaseResponse> asyncTask = new AsyncTask<String, Void, BaseResponse>() {
			@Override
			protected BaseResponse doInBackground(String... params) {
				ConfirmBean confirmBean = new ConfirmBean();
				ConfirmBean.RequestBody requestBody = confirmBean.body;
				requestBody.id_number = params[1];
				requestBody.id_name = params[0];

				Gson gson = new Gson();
				String data = gson.toJson(confirmBean);
				return LivenessNetworkClient.INSTANCE.confirmOcrInfo(mHost, data);
			}

			@Override
			protected void onPostExecute(BaseResponse baseResponse) {
				super.onPostExecute(baseResponse);

				try {
					mHost.hideProgress();
					// The progress indicator is hidden in every case. Return code 900002 shows
					// only a toast and calls nothing on the host. A successful response is
					// reparsed as JSON, and its id_name and id_number (empty strings if missing)
					// update AuthBuilder and idResponse before the host is told. A null or
					// otherwise failed response reports failure with code 900007.
					if (baseResponse != null && !TextUtils.isEmpty(baseResponse.getRet_code()) && baseResponse.getRet_code()
							.equals("900002")) {
						ToastUtil.show(mHost, "网络异常,请重试", Toast.LENGTH_SHORT);
					} else if (baseResponse != null && baseResponse.isSuccess()) {
						String result = baseResponse.toJson();
						ULog.i("", "result 1111 " + result);
						JSONObject object = new JSONObject(result);
						String id = object.optString("id_number");
						String name = object.optString("id_name");

						AuthBuilder.ID_NAME = name;
						AuthBuilder.ID_NO = id;

						idResponse.id_name = name;
						idResponse.id_number = id;
						mHost.postOcrData(name, id);
						mHost.optionBack(4, baseResponse.toJson());
					} else {
						mHost.optionBack(4, new BaseResponse("900007", "交易失败", "false").toJson());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AsyncTaskRegistry.getInstance().addTask(this);
			}
		};
		asyncTask.execute(name, identity);
	}
}
