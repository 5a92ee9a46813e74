/*
 * Builds the view for a phone-binding page, for a window helper to display, and wires its buttons.
 * The get-code button sends a verification code request on a background task and, on success,
 * starts a 60-second countdown on the button. Submit checks that both fields are filled, then
 * binds the phone and code in the background. A result of "1" updates the user info, reports true
 * to the listener and goes back. Back reports false, and close shuts every window.
 */
package ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.MResource;

import app.window.WindowHelper;

import app.util.ApiClient;
import app.util.AppUtil;
import app.util.CodeCountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindDialog implements View.OnClickListener {
	/**
	 * Static, and replaced by the constructor each time, so it always holds the view of the latest
	 * instance.
	 */
	private static LinearLayout dialogView;

	private LayoutInflater inflater;

	private Context context;

	private EditText phoneEdit;

	private MainfragmentResult.CBean.UinfoBean userInfo;
	
	private String phoneNumber;

	private Button getCodeButton;
	

	private HamePageMessage listener;

	private EditText codeEdit;

	private static PhoneBindDialog instance;

	/**
	 * Both branches build a new instance, so each call makes a fresh view with empty fields. The
	 * returned view is the one the constructor just stored.
	 */
	public static LinearLayout create(Context context, MainfragmentResult.CBean.UinfoBean userInfo, String phoneNumber, HamePageMessage listener) {

		if(dialogView==null){
			instance = new PhoneBindDialog(context, userInfo, phoneNumber, listener);
		}else {
			instance = null;
			dialogView = null;
			instance = new PhoneBindDialog(context, userInfo, phoneNumber, listener);
		}
		return dialogView;
	}

	
	 PhoneBindDialog(Context context, MainfragmentResult.CBean.UinfoBean userInfo, String phoneNumber, HamePageMessage listener) {
		this.context = context;
		this.listener = listener;
		this.userInfo = userInfo;
		this.phoneNumber = phoneNumber;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = (LinearLayout) inflater.inflate(MResource.getIdByName(this.context, "layout",  "window_unbindtwo"), null);
		
		bindViews();
	}
	
	private void bindViews(){
		// Passes this object as the title bar's click listener, and onClick below tells back and
		// close apart by id.
		AppUtil.setupTitleBar(context, dialogView, "",  this);
		phoneEdit = (EditText) dialogView.findViewById(MResource.getIdByName(context, "id",  "phone_et"));
		codeEdit = (EditText) dialogView.findViewById(MResource.getIdByName(context, "id",  "et_yzm"));
		getCodeButton = (Button) dialogView.findViewById(MResource.getIdByName(context, "id",  "btn_get_identifycode"));
		getCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty phone field is rejected here; the number is not checked in any
				// other way.
				if(!phoneEdit.getText().toString().equals("")){
					new SendCodeTask().execute();
				}else {
					Toast.makeText(context, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
				}

			}
		});
		dialogView.findViewById(MResource.getIdByName(context, "id",  "sumbit")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(phoneEdit.getText().toString().equals("")){
					Toast.makeText(context, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show();
				}else {
					if (codeEdit.getText().toString().equals("")){
						Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
					}else {
						submit();
					}
				}

			}
		});
	}

	private void submit(){
		final String phone = phoneEdit.getText().toString();
		new AsyncTask<Void, Void, ABCResult>(){
			@Override
			protected ABCResult doInBackground(Void... voids) {
				return ApiClient.getInstance(context).bindPhone(phone, codeEdit.getText().toString());
			}

			@Override
			protected void onPostExecute(ABCResult result) {
				if (result!=null){
					// A result of "1" means success. Only then is the phone written into the
					// shared user info and the page closed. The server message in getB is shown as
					// a toast on success and on failure alike.
					if(result.getA().equals("1")){
						userInfo.setPhone(phone);
						userInfo.setMobile("1");
						listener.sendMessage(true);
						WindowHelper.goBack();
					}
					Toast.makeText(context, result.getB(), Toast.LENGTH_SHORT).show();


				}
			}
		}.execute();
	}
	
	@Override
	public void onClick(View v) {
		// Back reports false before going back, so the caller knows nothing was bound.
		if (v.getId() == MResource.getIdByName(context, "id",  "back")){
			listener.sendMessage(false);
			WindowHelper.goBack();
		}
		if (v.getId() == MResource.getIdByName(context, "id",  "close")){
			WindowHelper.closeAll();
		}
	}

	private class SendCodeTask extends AsyncTask<Void, Void, ResultCode> {

		@Override
		protected ResultCode doInBackground(Void... voids) {
			// The request body is a JSON string built from the typed phone, the logged-in username
			// and the fixed value "4". A JSONException is only printed, and the body is still
			// sent.
			JSONObject params = new JSONObject();
			try {
				params.put("b", phoneEdit.getText().toString());
				params.put("z", ValnonorSDKAppService.userInfo.username);
				params.put("c", "4");


			} catch (JSONException e) {
				e.printStackTrace();
			}

			return ApiClient.getInstance(context).sendVerificationCode(params.toString());

		}

		@Override
		protected void onPostExecute(ResultCode resultCode) {
			super.onPostExecute(resultCode);
			// Code 1 means the request succeeded. The countdown runs for 60000 ms in 1000 ms ticks
			// on the get-code button. On any other code, the server message is shown, or an empty
			// toast if the message is null.
			if (resultCode.code == 1) {
				new CodeCountDownTimer(context, getCodeButton, 60000, 1000).start();
				Toast.makeText(context, "\u83b7\u53d6\u9a8c\u8bc1\u7801\u6210\u529f,\u8bf7\u67e5\u770b\u624b\u673a!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, resultCode.msg==null?"":resultCode.msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
