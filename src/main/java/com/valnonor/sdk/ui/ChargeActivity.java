/*
 * Runs the checkout screen for an order passed in the "order_info" extra. It shows the price,
 * loads the user's balances, deduction coupons and pay channels from the server, and recomputes
 * the amount due whenever a coupon, the flb switch or the subsidy switch changes. It then submits
 * the order through the channel the user taps. Price state lives in the shared orderInfo object,
 * which updatePrice, updateFlbDeduction and startPay all read and write, so the switches must
 * settle it before a channel is chosen. Results reach the static paymentListener; channels that
 * finish outside the app confirm later through OrderQueryTask.
 */
package com.valnonor.sdk.ui;

import app.coupon.DeductionListAdapter;
import app.coupon.PaymentChannelAdapter;
import dialog.IdentifyDialog;
import dialog.QrPayDialog;
import app.util.ApiClient;
import app.util.AppUtil;
import app.util.DensityUtil;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bytedance.applog.game.GameReportHelper;
import com.cloud.game.agent.sdk.EventHandler;
import com.cloud.game.agent.sdk.GameSDK;
import com.google.gson.Gson;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ChannelMessage;
import com.valnonor.sdk.domain.DeductionCategroyBean;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.domain.Event;
import com.valnonor.sdk.domain.IdentifyCallback;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.domain.OrderInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.domain.YunPayRequest;
import com.valnonor.sdk.util.DialogUtil;
import com.valnonor.sdk.util.Logger;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.view.HorizontalListView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the back button, the flb switch, the subsidy switch and the
 * zero-price pay button in onClick. Each view is matched by a resource id looked up by name at
 * runtime.
 */
public class ChargeActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private HorizontalListView payListView;
	private PaymentChannelAdapter channelAdapter;
	private List<ChannelMessage> channelMessages;
	private TextView priceText, realMoneyText, discountText, usernameText,
                flbDeductionText, flbText, ptbText, djqText, subsidyText, subsidyCountText,
                flagDou2Text, flagDou1Text;
	private TextView fanliText;
	private Button payButton;
	private RelativeLayout flbLayout, payWayLayout;
	/**
	 * Receives the success, error and cancel results. It is dereferenced without a null check, so
	 * the caller must assign it before starting this activity.
	 */
	public static OnPaymentListener paymentListener;
	private WebView webView;
	private OrderInfo orderInfo;
	/**
	 * Message what-code that routes the native Alipay result from the worker thread in payAlipay
	 * to payHandler.
	 */
	private final int payMessageCode = 1000;
	/**
	 * Coupons returned by loadDeductions, split by their av field: djqList holds av "1", flbList
	 * holds av "2" and bybtList holds av "3" or "4".
	 */
	List<DeductionInfo> djqList = new ArrayList<>();
	List<DeductionInfo> bybtList = new ArrayList<>();
	List<DeductionInfo> flbList = new ArrayList<>();
	private ImageView flbSwitch, subsidySwitch;
	private ExpandableListView deductionListView;
	/**
	 * Display list handed to the expandable list, built as djqList followed by flbList and
	 * bybtList. Any index below djqList.size() therefore names the same coupon in both this list
	 * and djqList.
	 */
	private List<DeductionInfo> deductionList = new ArrayList<>();
	private DeductionListAdapter deductionAdapter;
	/**
	 * Index of the chosen coupon, or -1 for none. startPay reads it against djqList and onClick
	 * reads it against deductionList, which agree because djq entries come first. It is kept while
	 * the subsidy is on, so switching the subsidy off restores that coupon.
	 */
	private int selectedDeductionIndex = -1;
	/**
	 * True while the subsidy switch is on. Coupon money and the flb deduction are then left out of
	 * the price, and the subsidy ratio is sent as the discount.
	 */
	private boolean subsidyEnabled = false;
	/**
	 * Set from the asset refresh. When true, purchase success and failure are also reported
	 * through GameReportHelper.
	 */
	private boolean reportPurchase = false;
	/**
	 * Coupon id sent with every payment request; it is empty when no coupon is selected or the
	 * subsidy is on.
	 */
	private String selectedCid = "";
	/**
	 * Rounds prices to two decimals, and the results are parsed back with Double.valueOf, so
	 * 76.456 becomes "76.46" and then 76.46.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("#0.00");
	/**
	 * Discount sent with the payment request. startPay sets it from byDiscount or discount, and
	 * the djq path may override it to 1.
	 */
	private double appliedDiscount = 1;


	/**
	 * 支付宝支付结果
	 */

	private Handler payHandler = new Handler() {
		// The handler is created while the activity is constructed on the main thread, so this
		// method runs there and can touch the listener and finish the activity. The Runnables
		// posted by onResume and onActivityResult also run there.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case payMessageCode: {
					// msg.obj is the map returned by PayTask.payV2. A resultStatus of "9000"
					// counts as success; any other status is passed on as the error code through
					// Integer.valueOf.
					Map<String, String> map = (Map<String, String>) msg.obj;
					String msgInfo = map.get("result");
					String code = map.get("resultStatus");
					if (TextUtils.equals(code, "9000")) {
						// 支付成功
						PaymentCallbackInfo info = new PaymentCallbackInfo();
						info.money = orderInfo.realPrice;
						info.msg = map.get("memo");
						info.subUserName = ValnonorSDKAppService.userInfo.subUsername;
						paymentListener.paymentSuccess(info);
						if (reportPurchase) {
							// The reported amount is the real price cast to int, so 76.5 is
							// reported as 76.
							GameReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", true, (int)orderInfo.realPrice);
						}
					} else {
						// 支付失败
						paymentListener.paymentError(new PaymentErrorMsg(
								Integer.valueOf(code), map.get("memo"),
								orderInfo.realPrice));
						if (reportPurchase) {
							GameReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", false, (int)orderInfo.realPrice);
						}
					}
					// Both outcomes close the screen; there is no retry from here.
					finish();
					break;
				}
			}
		}
	};



	/**
	 * Builds an order id from a channel prefix, the current time in milliseconds and a four-digit
	 * suffix. The suffix nextInt(9999) % 9000 + 1000 always falls in 1000..9999; for example, a
	 * draw of 9500 gives 500 + 1000 = 1500. A payType not listed below returns null.
	 */
	private String generateOrderId(String payType) {
		Random random = new Random();
		int suffix = random.nextInt(9999) % 9000 + 1000;// 产生1000-9999的随机数

		if(payType.equals("zfb")){
			return "yxzfb" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("wx")){
			return "yxwx" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("djq")){
			return "yxdjq" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("flb")){
			return "yxflb" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("ptb")){
			return "yxptb" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("qr_code")){
			return "yxcode" + System.currentTimeMillis() + suffix;
		}
		if(payType.equals("zero_pay")){
			return "yxzero" + System.currentTimeMillis() + suffix;
		}

		return null;
	}


	/**
	 * Turns the subsidy off in its tag, its image and subsidyEnabled. Coupon and flb changes call
	 * this first because the subsidy excludes them.
	 */
	private void resetSubsidy() {
		subsidySwitch.setTag("0");
		subsidySwitch.setImageResource(MResource.getIdByName(this, "drawable", "aiqu_unselected"));
		subsidyEnabled = false;
	}

	/**
	 * Recomputes orderInfo.realPrice and shows it. With the subsidy, the price is originalPrice
	 * times the is_bybt_ratio extra: 100 at ratio 0.8 gives 80, with 20 shown as the saving.
	 * Otherwise the flb deduction and coupon money are subtracted before the discount: (100 - 10 -
	 * 5) * 0.9 = 76.5, clamped to 0 when negative. A price of zero or less hides the channel row
	 * and shows the zero-pay button instead.
	 */
	private void updatePrice(double couponMoney, boolean subsidyChecked) {
		if (subsidyChecked) {
			// The is_bybt_ratio extra must be a numeric string here, since Double.valueOf throws
			// on null or non-numeric text.
			subsidyCountText.setText("-￥" + Double.valueOf(priceFormat.format(orderInfo.originalPrice * (1 - Double.valueOf(getIntent().getStringExtra("is_bybt_ratio"))))));
			orderInfo.realPrice = orderInfo.originalPrice < 0 ? 0 : Double.valueOf(priceFormat.format(orderInfo.originalPrice * Double.valueOf(getIntent().getStringExtra("is_bybt_ratio"))));
			realMoneyText.setText("￥" + orderInfo.realPrice);
		} else {
			subsidyCountText.setText("-￥0.0");
			// Reads the flb deduction back from its label by dropping the two-character "-￥"
			// prefix. The label must therefore always hold that exact prefix followed by a number.
			orderInfo.deductionFlb = Double.valueOf(flbDeductionText.getText().toString().trim().substring(2));
			orderInfo.realPrice = (orderInfo.originalPrice - couponMoney - orderInfo.deductionFlb) * orderInfo.discount;
			orderInfo.realPrice = orderInfo.realPrice < 0 ? 0 : Double.valueOf(priceFormat.format(orderInfo.realPrice));
			realMoneyText.setText("￥" + orderInfo.realPrice);
		}
		if(orderInfo.realPrice<=0){
			payWayLayout.setVisibility(View.GONE);
			payButton.setVisibility(View.VISIBLE);
		}else{
			payWayLayout.setVisibility(View.VISIBLE);
			payButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Starts payment for the channel id of the tapped item. The channels are: 1 ptb balance, 4 djq
	 * balance, 5 the wx web flow, 6 native Alipay, 7 Alipay H5 and 8 QR code. Each case shows the
	 * loading dialog first and dismisses it on its exits. The balance channels confirm through a
	 * dialog before calling the server; the others create the order immediately.
	 */
	private synchronized void startPay(int way) {

		//如果补贴启用
		if(subsidyEnabled){
			appliedDiscount = orderInfo.byDiscount;
		}else{
			appliedDiscount = orderInfo.discount;
		}
		showDialog("正在努力的加载...");
		switch (way) {
			// ptb amounts are ten times the price, so a real price of 7.5 needs a ttb balance of
			// at least 75. Both the real and the original price are sent multiplied by 10.
			case 1:
				//平台币
				if ((orderInfo.realPrice * 10) <= ValnonorSDKAppService.userInfo.ttb) {
					//代金券选择
					double select_djq = 0;
					//如果选择补贴时，状态栏的代金券抵扣失效
					if(!subsidyEnabled){
						// The coupon amount is passed to the confirm dialog only when the subsidy
						// is off, since the subsidy replaces coupons.
						if (selectedDeductionIndex > -1) {
							select_djq = djqList.get(selectedDeductionIndex).getCoupon_money();
						}
					}

					// Payment starts only from onConfirm; cancelling just closes the loading
					// dialog.
					DialogUtil.popDjqDialog(mContext, false, subsidyEnabled, orderInfo.originalPrice, orderInfo.realPrice, select_djq, orderInfo.deductionFlb, appliedDiscount, new DialogUtil.OnDialogListener() {
						@Override
						public void onCancel() {
							try {
								dismissDialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConfirm() {
							orderInfo.payType = "ptb";
							// A fresh order id is made for each confirmation, so later order
							// queries refer to the latest attempt.
							orderInfo.orderId = generateOrderId(orderInfo.payType);
							new AsyncTask<Void, Void, ResultCode>() {
								@Override
								protected ResultCode doInBackground(Void... params) {
									return ApiClient.getInstance(ChargeActivity.this).payWithPlatformCoin(orderInfo.payType, orderInfo.realPrice * 10, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
											orderInfo.originalPrice * 10, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
								}

								@Override
								protected void onPostExecute(ResultCode result) {
									super.onPostExecute(result);
									try {
										dismissDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// A ptb payment settles within the server call itself, so
									// success is reported without an order query. Balances are
									// refreshed before the screen closes.
									if (result.code == 1) {
										//刷新余额平台币
										refreshUserInfo();//充值成功 刷新ui

										PaymentCallbackInfo info = new PaymentCallbackInfo();
										info.money = orderInfo.realPrice;
										info.msg = "购买成功";
										info.subUserName = ValnonorSDKAppService.userInfo.subUsername;
										paymentListener.paymentSuccess(info);
										if (reportPurchase) {
											GameReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", true, (int)orderInfo.realPrice);
										}
										finish();
									} else {
										paymentListener.paymentError(new PaymentErrorMsg(
												-1, result.msg,
												orderInfo.realPrice));
										handlePayError(result.code, result.msg);
									}
								}
							}.execute();
						}
					});
				} else {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(ChargeActivity.this, "平台币不足！", Toast.LENGTH_SHORT).show();

				}
				break;
			// A selected coupon whose isIs_djq is false cannot be combined with djq unless the
			// subsidy is on, in which case the coupon is ignored anyway. The break inside leaves
			// the switch without paying.
			case 4:
				//代金券
				if (selectedDeductionIndex > -1) {
					if (!djqList.get(selectedDeductionIndex).isIs_djq()) {
						if (!subsidyEnabled) {
							Toast.makeText(ChargeActivity.this, "此抵扣券不支持代金券，请重新选择抵扣券", Toast.LENGTH_SHORT).show();
							try {
								dismissDialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}

				// The djq balance must cover the real price directly, without the factor of ten
				// used for ptb.
				if (orderInfo.realPrice > ValnonorSDKAppService.userInfo.djq) {
					try {
						dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(ChargeActivity.this, "代金券不足！", Toast.LENGTH_SHORT).show();
				} else {
					//代金券选择
					double select_djq = 0;
					if(!subsidyEnabled){
						// When a discount applies, djq pays the undiscounted amount at discount 1,
						// so a real price of 76.5 at discount 0.9 gives a djqPrice of 85. Without
						// a discount, djqPrice equals the real price.
						if (orderInfo.discount < 1) {
							orderInfo.djqPrice = Double.valueOf(priceFormat.format(orderInfo.realPrice / orderInfo.discount));
							appliedDiscount = 1;
						} else {
							orderInfo.djqPrice = orderInfo.realPrice;
							appliedDiscount = orderInfo.discount;
						}
						if (selectedDeductionIndex > -1) {
							select_djq = djqList.get(selectedDeductionIndex).getCoupon_money();
						}
					}else{
						appliedDiscount = orderInfo.byDiscount;
						orderInfo.djqPrice = orderInfo.realPrice;
					}
					DialogUtil.popDjqDialog(mContext, true, subsidyEnabled, orderInfo.originalPrice, orderInfo.djqPrice, select_djq, orderInfo.deductionFlb, orderInfo.discount, new DialogUtil.OnDialogListener() {
						@Override
						public void onCancel() {
							try {
								dismissDialog();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConfirm() {
							orderInfo.payType = "djq";
							orderInfo.orderId = generateOrderId(orderInfo.payType);
							new AsyncTask<Void, Void, ResultCode>() {
								@Override
								protected ResultCode doInBackground(Void... params) {
									// djqPrice, not realPrice, is sent as the amount, paired with
									// the appliedDiscount chosen above.
									return ApiClient.getInstance(ChargeActivity.this).submitPayment(orderInfo.payType, orderInfo.djqPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
											orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
								}

								@Override
								protected void onPostExecute(ResultCode result) {
									super.onPostExecute(result);
									try {
										dismissDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (result.code == 1) {
										PaymentCallbackInfo info = new PaymentCallbackInfo();
										info.money = orderInfo.realPrice;
										info.msg = "购买成功";
										info.subUserName = ValnonorSDKAppService.userInfo.subUsername;
										paymentListener.paymentSuccess(info);
										refreshUserInfo();
										finish();
									} else {
										paymentListener.paymentError(new PaymentErrorMsg(
												result.code, result.msg,
												orderInfo.realPrice));
										handlePayError(result.code, result.msg);
									}
								}
							}.execute();
						}
					});
				}
				break;
			// The server returns a pay URL. In cloud-game mode it goes to the host through
			// sendYunPay regardless of the result code. Otherwise it is loaded in the embedded
			// WebView, whose client hands weixin: links to the system. The outcome is checked in
			// onResume when the user comes back.
			case 5:
				//微信
				orderInfo.payType = "wx";
				orderInfo.orderId = generateOrderId(orderInfo.payType);
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... params) {
						return ApiClient.getInstance(ChargeActivity.this).requestPayment(orderInfo.payType, orderInfo.realPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
								orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(ValnonorSDKAppService.isCloudGame){
							sendYunPay(result.data,orderInfo.payType);
						}else{
							if (result.code == 1) {
								Map<String, String> headers = new HashMap<String, String>();
								headers.put("Referer", "http://www.gamebox.example");
								webView.loadUrl(result.data, headers);
							} else {
								paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg,
										orderInfo.realPrice));
								handlePayError(result.code, result.msg);
							}
						}
					}
				}.execute();
				break;
			// result.data is the order string for the Alipay SDK. If the code is 1 but the string
			// is empty, the loading dialog closes and nothing further happens.
			case 6:
				//支付宝
				orderInfo.payType = "zfb";
				orderInfo.orderId = generateOrderId(orderInfo.payType);
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... params) {
						return ApiClient.getInstance(ChargeActivity.this).requestPayment(orderInfo.payType, orderInfo.realPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
								orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result.code == 1) {
							if (!TextUtils.isEmpty(result.data)) {
								payAlipay(result.data);
							}
						} else {
							paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg,
									orderInfo.realPrice));
							handlePayError(result.code, result.msg);
						}
					}
				}.execute();
				break;
			// The H5 flow uses the same zfb payType but opens AlipayH5WebActivity with request
			// code 400. onActivityResult queries the order when that page returns.
			case 7:
				//支付宝H5
				orderInfo.payType = "zfb";
				orderInfo.orderId = generateOrderId(orderInfo.payType);
				Logger.msg("productName2 = " + orderInfo.productName);
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... params) {
						return ApiClient.getInstance(ChargeActivity.this).submitPayment(orderInfo.payType, orderInfo.realPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
								orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result != null && result.code == 1) {
							if(ValnonorSDKAppService.isCloudGame){
								sendYunPay(result.data,orderInfo.payType);
							}else {
								Logger.msg("开始跳转AlipayH5WebActivity url = " + result.data);
								Intent intent = new Intent(ChargeActivity.this, AlipayH5WebActivity.class);
								intent.putExtra("url", result.data);
								startActivityForResult(intent, 400);
							}
						} else {
							// An empty server message is replaced by a generic retry text before
							// it reaches the listener and the toast.
							String msg = "";
							if (TextUtils.isEmpty(result.msg)) {
								msg = "服务端异常请稍后重试！";
							} else {
								msg = result.msg;
							}
							paymentListener.paymentError(new PaymentErrorMsg(-1, msg,
									orderInfo.realPrice));
							handlePayError(result.code, msg);
						}
					}
				}.execute();
				break;
			// Shows the QR code from result.data in a dialog that cannot be cancelled. The order
			// is queried only when the dialog reports onComplete.
			case 8:
				//二维码支付
				orderInfo.payType = "qr_code";
				orderInfo.orderId = generateOrderId(orderInfo.payType);
				new AsyncTask<Void, Void, ResultCode>() {
					@Override
					protected ResultCode doInBackground(Void... params) {
						return ApiClient.getInstance(ChargeActivity.this).requestQrCodePayment(orderInfo.payType, orderInfo.realPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, appliedDiscount,
								orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
					}

					@Override
					protected void onPostExecute(ResultCode result) {
						super.onPostExecute(result);
						try {
							dismissDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result != null && result.code == 1) {
							AlertDialog dialog = new QrPayDialog(ChargeActivity.this.mContext, result.data, new QrPayDialog.QrPayDialogListener() {
								@Override
								public void onComplete() {
									new OrderQueryTask().execute();
								}
							});
							dialog.show();
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
						} else {
							String msg = "";
							if (TextUtils.isEmpty(result.msg)) {
								msg = "服务端异常请稍后重试！";
							} else {
								msg = result.msg;
							}
							paymentListener.paymentError(new PaymentErrorMsg(-1, msg,
									orderInfo.realPrice));
							handlePayError(result.code, msg);
						}

					}
				}.execute();
				break;
		}

	}

	/**
	 * Maps server error codes to the UI. Code -21 opens the real-name identity dialog and keeps
	 * the screen open. Code -22 shows the under-18 notice and closes on either button. Any other
	 * code shows the message and closes at once.
	 */
	private void handlePayError(int code, String msg) {
		if (code == -21) {
			showIdentifyDialog();
		} else if(code == -22){
			DialogUtil.popupWarmPromptDialog(ChargeActivity.this.mContext,false,true, "您还未满18周岁", "为响应国家规定,未满18周岁不能充值", "我知道了", "关闭", new DialogUtil.OnDialogListener() {
				@Override
				public void onCancel() {
					finish();
				}

				@Override
				public void onConfirm() {
					finish();
				}
			});
		} else {
			Toast.makeText(ChargeActivity.this, msg, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Gives the expandable list a fixed height equal to its expanded content. The height is the
	 * measured heights of each group view and each child of group 0, plus the divider height times
	 * the counted dividers, plus 10dp. Exceptions while measuring are swallowed.
	 */
	private void adjustListHeight(ExpandableListView listView) {
		try {
			DeductionListAdapter listAdapter = (DeductionListAdapter) listView.getExpandableListAdapter();
			if (listAdapter == null) {
				return;
			}

			int totalHeight = 0;
			int dividerCount = 0;
			for (int i = 0; i < listAdapter.getGroupCount(); i++) {
				View groupItem = listAdapter.getGroupView(i, false, null, listView);
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
				groupItem.measure(0, 0);
				totalHeight += groupItem.getMeasuredHeight();
				dividerCount += listAdapter.getChildrenCount(0) - 1;
			}

			for (int i = 0; i < listAdapter.getChildrenCount(0); i++) {
				View listItem = listAdapter.getChildView(0, i, false, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
				dividerCount += listAdapter.getChildrenCount(0) - 1;
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight + (listView.getDividerHeight() * dividerCount) + DensityUtil.dip2px(mContext, 10);
			listView.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the combined coupon list to the expandable list and wires its listeners. Tapping a
	 * child toggles that coupon and reprices; expanding sizes the list to its content; collapsing
	 * shrinks it to 40dp. The list is hidden when it is empty.
	 */
	private void setupDeductionList(List<DeductionInfo> deductionList, DeductionCategroyBean category) {
		deductionListView = (ExpandableListView) findViewById(MResource.getIdByName(this, "id", "deduction_elv"));
		deductionAdapter = new DeductionListAdapter(category, deductionList);
		deductionListView.setAdapter(deductionAdapter);


		deductionListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false keeps the default expand and collapse behaviour on group taps.
				return false;
			}
		});

		deductionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Any coupon tap turns the subsidy off first, since the two cannot be combined.
				resetSubsidy();
				// Only the first djqList.size() entries, the djq coupons, are selectable; taps on
				// flb or bybt entries are consumed and ignored.
				if(childPosition < 0 || childPosition >= djqList.size()) {
					return true;
				}

				// Tapping an unselected coupon selects it alone, records its index and cid, and
				// shows its amount in the group header. Tapping the already selected coupon clears
				// the selection and the coupon money.
				if(!ChargeActivity.this.deductionList.get(childPosition).isSelect()) {
					ChargeActivity.this.deductionList.get(childPosition).setSelect(true);
					selectedDeductionIndex = childPosition;

					for (int i = 0; i < ChargeActivity.this.deductionList.size(); i++) {
						if(childPosition != i) {
							ChargeActivity.this.deductionList.get(i).setSelect(false);
						}
					}
					selectedCid = ChargeActivity.this.deductionList.get(childPosition).getCid();

					deductionAdapter.setCategory(new DeductionCategroyBean(djqList.size(), ChargeActivity.this.deductionList.get(childPosition).getCoupon_money()));
					deductionAdapter.notifyDataSetChanged();


					double select_djq = ChargeActivity.this.deductionList.get(childPosition).getCoupon_money();
					// A coupon that does not allow flb turns the flb deduction off. Otherwise the
					// current flb switch is reapplied against the new coupon amount, so
					// updatePrice below reads the new deductionFlb.
					if(!ChargeActivity.this.deductionList.get(childPosition).isIs_djq()){
						updateFlbDeduction(false,0);
					}else{
						updateFlbDeduction(flbSwitch.getTag().equals("1"),select_djq);
					}
					updatePrice(select_djq, false);

				} else {
					ChargeActivity.this.deductionList.get(childPosition).setSelect(false);
					selectedDeductionIndex = -1;

					for (int i = 0; i < ChargeActivity.this.deductionList.size(); i++) {
						if(childPosition != i) {
							ChargeActivity.this.deductionList.get(i).setSelect(false);
						}
					}
					selectedCid = "";

					deductionAdapter.setCategory(new DeductionCategroyBean(djqList.size(), 0));
					deductionAdapter.notifyDataSetChanged();

					updateFlbDeduction(flbSwitch.getTag().equals("1"),0);

					updatePrice(0, false);

				}

				return true;
			}
		});

		deductionListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// When collapsed, the list is fixed at 40dp.
				ViewGroup.LayoutParams params = deductionListView.getLayoutParams();
				params.height = DensityUtil.dip2px(mContext, 40);
				deductionListView.setLayoutParams(params);
			}
		});

		deductionListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				adjustListHeight(deductionListView);
			}
		});

		if (deductionList.size() <= 0) {
			deductionListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the flb deduction label and orderInfo.deductionFlb. The deduction is the flb balance,
	 * capped at what remains after the coupon: with originalPrice 100 and a coupon of 10, a
	 * balance of 120 deducts 90 and a balance of 30 deducts 30. A negative balance only shows a
	 * toast and leaves both values as they were; refreshUserInfo sets a negative balance when the
	 * asset request fails.
	 */
	private void updateFlbDeduction(boolean useFlb, double couponMoney) {
		if(ValnonorSDKAppService.userInfo.flb < 0){
			Toast.makeText(mContext,"您没有福利币，不能抵扣",Toast.LENGTH_SHORT).show();
		}else{
			if (useFlb) {
				flbSwitch.setImageResource(MResource.getIdByName(this, "drawable", "aiqu_selected"));
				if (ValnonorSDKAppService.userInfo.flb > (orderInfo.originalPrice - couponMoney)) {
					flbDeductionText.setText("-￥" + Double.valueOf(priceFormat.format(orderInfo.originalPrice - couponMoney)));
				} else {
					flbDeductionText.setText("-￥" + ValnonorSDKAppService.userInfo.flb);
				}
			} else {
				flbSwitch.setImageResource(MResource.getIdByName(this, "drawable", "aiqu_unselected"));
				flbDeductionText.setText("-￥0.0");
			}
			// The value is parsed back from the label so the stored deduction matches exactly what
			// is shown.
			orderInfo.deductionFlb = Double.valueOf(flbDeductionText.getText().toString().trim().substring(2));
		}

	}

	/**
	 * Fetches the pay channel list in the background and rebuilds the horizontal list adapter.
	 * channelMessages is what the item click listener indexes, so it is empty of items until this
	 * finishes.
	 */
	private void loadChannels() {

		new AsyncTask<Void, Void, List<ChannelMessage>>() {
			@Override
			protected List<ChannelMessage> doInBackground(Void... params) {
				return ApiClient.getInstance(ChargeActivity.this).getPayChannels(ValnonorSDKAppService.appId);
			}

			@Override
			protected void onPostExecute(List<ChannelMessage> result) {
				super.onPostExecute(result);
				channelMessages = result;
				channelAdapter = new PaymentChannelAdapter(
						ChargeActivity.this, channelMessages);
				payListView.setAdapter(channelAdapter);
			}
		}.execute();

	}

	/**
	 * Updates only the selection flags, selectedCid and the header amount for the given index, or
	 * clears them all for -1. It does not change selectedDeductionIndex or the price; callers
	 * handle those.
	 */
	private void selectDeduction(int position) {
		if (position >= 0) {
			deductionList.get(position).setSelect(true);

			for (int i = 0; i < deductionList.size(); i++) {
				if(position != i) {
					deductionList.get(i).setSelect(false);
				}
			}
			selectedCid = deductionList.get(position).getCid();

			deductionAdapter.setCategory(new DeductionCategroyBean(djqList.size(), deductionList.get(position).getCoupon_money()));
			deductionAdapter.notifyDataSetChanged();
		} else {
			for (int i = 0; i < deductionList.size(); i++) {
				deductionList.get(i).setSelect(false);
			}
			selectedCid = "";

			deductionAdapter.setCategory(new DeductionCategroyBean(djqList.size(), 0));
			deductionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reports the current real price with the given message to the listener; the zero-pay path
	 * uses it.
	 */
	private void notifySuccess(String message) {
		PaymentCallbackInfo info = new PaymentCallbackInfo();
		info.money = orderInfo.realPrice;
		info.msg = message;
		info.subUserName = ValnonorSDKAppService.userInfo.subUsername;
		paymentListener.paymentSuccess(info);
	}

	/**
	 * Runs PayTask.payV2 on a new thread because the call blocks until the Alipay flow ends, then
	 * posts the result map to payHandler. The parameter shadows the orderInfo field and holds the
	 * order string returned by the server.
	 */
	private void payAlipay(final String orderInfo) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(ChargeActivity.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message msg = new Message();
				msg.what = payMessageCode;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Reloads the ttb, djq and flb balances and the reporting flag from the server. A zero balance
	 * hides its label. Any result other than "1" sets all three balances to -1, which
	 * updateFlbDeduction treats as having no flb.
	 */
	private void refreshUserInfo() {
		//刷新ui、余额平台币
		new AsyncTask<Void, Void, MainfragmentResult>() {
			@Override
			protected MainfragmentResult doInBackground(Void... params) {
				return ApiClient.getInstance(ChargeActivity.this.mContext).getUserAssets();
			}

			@Override
			protected void onPostExecute(MainfragmentResult result) {
				super.onPostExecute(result);
				if ("1".equals(result.getA())) {
					ValnonorSDKAppService.userInfo.ttb = result.getC().getUinfo()
							.getPtb();
					ValnonorSDKAppService.userInfo.djq = result.getC().getUinfo().getDjq();
					ValnonorSDKAppService.userInfo.flb = result.getC().getUinfo().getFlb();
					reportPurchase = result.getC().getGinfo().isDyEscalation();
					ptbText.setText(ValnonorSDKAppService.userInfo.ttb + "平台币");
					if (ValnonorSDKAppService.userInfo.flb > 0) {
						flbText.setText(ValnonorSDKAppService.userInfo.flb + "福利币");
					} else {
						flbText.setVisibility(View.GONE);
						flagDou1Text.setVisibility(View.GONE);
						flbLayout.setVisibility(View.GONE);
					}
					if (ValnonorSDKAppService.userInfo.djq > 0) {
						djqText.setText(ValnonorSDKAppService.userInfo.djq
								+ "代金券");
					} else {
						djqText.setVisibility(View.GONE);
						flagDou2Text.setVisibility(View.GONE);
					}
				} else {
					ValnonorSDKAppService.userInfo.ttb = -1;
					ValnonorSDKAppService.userInfo.djq = -1;
					ValnonorSDKAppService.userInfo.flb = -1;
				}
			}
		}.execute();
	}

	/**
	 * The event data is not inspected; any pay_result_event triggers a server query for the
	 * current orderId.
	 */
	private void onPayResultEvent(String data) {
		new OrderQueryTask().execute();
	}

	/**
	 * Looks up each view by resource name and fills the static text. The flb and subsidy sections
	 * are hidden when the is_open_flb or is_open_bybt extras are false; both default to shown.
	 * This must run before refreshUserInfo and loadDeductions, which write into these views.
	 */
	private void initViews() {
		priceText = (TextView) findViewById(MResource.getIdByName(this, "id",
				"price"));
		priceText.setText("￥" + orderInfo.originalPrice);

		realMoneyText = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tv_real_momey"));

		discountText = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tv_discount"));

		flbSwitch = (ImageView) findViewById(MResource.getIdByName(this, "id", "iv_switch_flb"));
		// The tags hold each switch state as "0" or "1"; onClick and the coupon listener compare
		// them with equals.
		flbSwitch.setTag("0");
		flbSwitch.setOnClickListener(this);

		subsidySwitch = (ImageView) findViewById(MResource.getIdByName(this, "id", "iv_subsidy"));
		subsidySwitch.setTag("0");
		subsidySwitch.setOnClickListener(this);

		subsidyText = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_subsidy"));
		subsidyCountText = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_subsidy_count"));

		usernameText = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_username"));
		usernameText.setText(ValnonorSDKAppService.userInfo.username + ",您当前拥有");

		flbDeductionText = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_flb_deduction"));
		flbText = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_flb"));
		ptbText = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tv_ptb"));
		djqText = (TextView) findViewById(MResource.getIdByName(this, "id",
				"tv_djq"));
		flagDou2Text = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_flag_dou2"));
		flagDou1Text = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_flag_dou1"));
		flbLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "rl_flb"));

		payButton = (Button) findViewById(MResource.getIdByName(this, "id", "btn_pay"));
		payButton.setOnClickListener(this);

		payWayLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "rl_pay_way"));

		if (!getIntent().getBooleanExtra("is_open_flb", true)) {
			flbLayout.setVisibility(View.GONE);
			findViewById(MResource.getIdByName(this, "id", "view1")).setVisibility(View.GONE);
			flbText.setVisibility(View.GONE);
			flagDou1Text.setVisibility(View.GONE);
		}

		if (!getIntent().getBooleanExtra("is_open_bybt", true)) {
			findViewById(MResource.getIdByName(this, "id", "view2")).setVisibility(View.GONE);
			findViewById(MResource.getIdByName(this, "id", "rl_baiyi")).setVisibility(View.GONE);
		} else {
			// The subsidy label shows the saved percentage: a ratio of "0.85" gives (1 - 0.85) *
			// 100 = 15. The text from the full-width bracket to the end is coloured red.
			// BigDecimal keeps the subtraction exact before it is cast to int.
			BigDecimal ratio = new BigDecimal(getIntent().getStringExtra("is_bybt_ratio"));
			String text = "百亿补贴（减免" + (int)(BigDecimal.ONE.subtract(ratio).multiply(new BigDecimal(100)).doubleValue()) + "%）";
			SpannableString label = new SpannableString(text);
			int start = text.indexOf("（");
			int end = text.length();
			label.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			subsidyText.setText(label);
		}

		// A discount of 1 or more shows no label; a discount of 0.85 shows as 8.5 in the label.
		if ((orderInfo.discount * 10) >= 10) {
			discountText.setText("");
		} else {
			discountText.setText("("
					+ Double.valueOf(priceFormat.format(orderInfo.discount * 10)) + "折)");
		}

		// byDiscount is read from the ratio even when the subsidy section is hidden, so the
		// is_bybt_ratio extra must always be present.
		orderInfo.byDiscount = Double.valueOf(getIntent().getStringExtra("is_bybt_ratio"));
		backButton = (ImageView) findViewById(MResource.getIdByName(this, "id",
				"iv_back"));
		backButton.setOnClickListener(this);

		payListView = (HorizontalListView) findViewById(MResource
				.getIdByName(this, "id", "lv_pay"));
		payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The channelId of the tapped item selects the case in startPay.
				startPay(channelMessages.get(position).channelId);
			}
		});

		fanliText = (TextView) findViewById(MResource.getIdByName(this, "id", "charge_text_fanli"));
		fanliText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a companion app when it is installed; otherwise it opens a web page with
				// the agentId as a query parameter.
				if (AppUtil.isAppInstalled(ChargeActivity.this, "com.box.aiqu5536")) {
					AppUtil.launchApp(ChargeActivity.this, "com.box.aiqu5536");
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("https://m.gamebox.example/box?tgid=" + ValnonorSDKAppService.agentId);
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});

		webView = (WebView) findViewById(MResource.getIdByName(getApplication(),
				"id", "wv_content"));

		// JavaScript and DOM storage are on, and mixed content is allowed from Lollipop onward,
		// for the pay pages that case 5 loads into this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);/* 设置为false可以禁止程序加载图片 */
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				// Links with the weixin: scheme are handed to the system as a VIEW intent instead
				// of being loaded, and a toast appears if no app can handle them. All other URLs
				// keep the default handling.
				if (url.startsWith("weixin:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ChargeActivity.this, "请检查是否安装客户端", Toast.LENGTH_SHORT).show();
					}
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;

			}
		});
	}

	/**
	 * Asks the server for the outcome of orderInfo.orderId, then reports success or a generic
	 * failure to the listener and reports the purchase when enabled. It finishes the activity in
	 * both cases. The QR dialog, the host pay event, onResume after the wx flow and the Alipay H5
	 * return all start it.
	 */
	private class OrderQueryTask extends AsyncTask<Void, Void, ResultCode> {

		@Override
		protected ResultCode doInBackground(Void... params) {
			return ApiClient.getInstance(mContext).queryOrderResult(orderInfo.orderId);
		}

		@Override
		protected void onPostExecute(ResultCode resultCode) {
			super.onPostExecute(resultCode);
			try {
				dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resultCode.code == 1) {
				// 支付成功
				PaymentCallbackInfo info = new PaymentCallbackInfo();
				info.money = orderInfo.realPrice;
				info.msg = "充值成功";
				info.subUserName = ValnonorSDKAppService.userInfo.subUsername;
				paymentListener.paymentSuccess(info);
				if (reportPurchase) {
					GameReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", true, (int)orderInfo.realPrice);
				}
			} else {
				// 支付失败
				paymentListener.paymentError(new PaymentErrorMsg(-1, "充值失败", orderInfo.realPrice));
				if (reportPurchase) {
					GameReportHelper.onEventPurchase("prop", orderInfo.productName, orderInfo.orderId, 1, orderInfo.payType, "¥", false, (int)orderInfo.realPrice);
				}
			}
			finish();
		}

	}

	/**
	 * Submits a zero_pay order when the real price has dropped to zero or less and the pay button
	 * has replaced the channel row. It sends orderInfo.discount; appliedDiscount is set only in
	 * startPay.
	 */
	private void payZero() {
		showDialog("加载中...");
		orderInfo.payType = "zero_pay";
		orderInfo.orderId = generateOrderId(orderInfo.payType);
		new AsyncTask<Void, Void, ResultCode>() {
			@Override
			protected ResultCode doInBackground(Void... params) {
				return ApiClient.getInstance(ChargeActivity.this).requestZeroPayment(orderInfo.payType, orderInfo.realPrice, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.subUsername, orderInfo.roleId, orderInfo.serverId, orderInfo.discount,
						orderInfo.originalPrice, ValnonorSDKAppService.gameId, orderInfo.orderId, AppUtil.getDeviceId(mContext), ValnonorSDKAppService.appId, ValnonorSDKAppService.agentId, orderInfo.productName, orderInfo.productDesc, orderInfo.cpOderId, orderInfo.attach,selectedCid,orderInfo.deductionFlb,subsidyEnabled);
			}

			@Override
			protected void onPostExecute(ResultCode result) {
				super.onPostExecute(result);
				try {
					dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (result.code == 1) {
					String msg = "";
					if (TextUtils.isEmpty(result.msg)) {
						msg = "支付成功";
					} else {
						msg = result.msg;
					}
					Toast.makeText(ChargeActivity.this, msg, Toast.LENGTH_SHORT).show();
					notifySuccess(msg);
					finish();
				} else {
					String errorMsg = "";
					if (TextUtils.isEmpty(result.msg)) {
						errorMsg = "服务端异常请稍后重试！";
					} else {
						errorMsg = result.msg;
					}
					paymentListener.paymentError(new PaymentErrorMsg(-1, errorMsg, orderInfo.realPrice));
					handlePayError(result.code, errorMsg);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View view) {

		// The back button restores sensor orientation, reports code -5 as a user cancel and
		// closes.
		if (view.getId() == MResource.getIdByName(this, "id", "iv_back")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			paymentListener.paymentError(new PaymentErrorMsg(-5, "用户取消支付！",
					orderInfo.realPrice));
			finish();
		} else if (view.getId() == MResource.getIdByName(this, "id", "iv_switch_flb")) {
			// Reapplies the remembered coupon display, because turning the subsidy on had cleared
			// it through selectDeduction(-1).
			resetSubsidy();
			selectDeduction(selectedDeductionIndex);
			double select_djq = 0;
			// With no coupon, toggling is refused when the original price is already zero or less.
			// With a coupon, it is refused when the coupon does not allow flb or already covers
			// the whole price, such as a coupon of 100 on a price of 100.
			if(selectedDeductionIndex == -1){
				if (orderInfo.originalPrice <= 0) {
					Toast.makeText(mContext, "需花费金额已经为0，不需要在抵扣了", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!flbSwitch.getTag().equals("0")) {
					flbSwitch.setTag("0");
				} else {
					flbSwitch.setTag("1");
				}
			} else {
				if (!deductionList.get(selectedDeductionIndex).isIs_djq()) {
					Toast.makeText(mContext, "此抵用券不支持福利币", Toast.LENGTH_SHORT).show();
					return;
				}
				select_djq = Double.valueOf(deductionList.get(selectedDeductionIndex).getCoupon_money());
				if (orderInfo.originalPrice <= select_djq) {
					Toast.makeText(mContext,"需花费金额已经为0，不需要在抵扣了", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!flbSwitch.getTag().equals("0")) {
					flbSwitch.setTag("0");
				} else {
					flbSwitch.setTag("1");
				}
			}

			updateFlbDeduction(flbSwitch.getTag().equals("1"),select_djq);
			updatePrice(select_djq, false);

		}else if (view.getId() == MResource.getIdByName(this, "id", "iv_subsidy")) {
			double select_djq = 0;
			// Turning the subsidy on reprices from the ratio, forces the flb switch off and clears
			// the coupon display while keeping selectedDeductionIndex. Turning it off restores
			// that coupon, reapplies the flb switch and reprices normally.
			if (subsidySwitch.getTag().equals("0")) {
				subsidySwitch.setTag("1");
				subsidySwitch.setImageResource(MResource.getIdByName(this, "drawable", "aiqu_selected"));
				updatePrice(0, true);
				flbSwitch.setTag("0");
				updateFlbDeduction(flbSwitch.getTag().equals("1"),select_djq);

				selectDeduction(-1);
				subsidyEnabled = true;
			} else {
				if (selectedDeductionIndex >= 0) {
					select_djq = deductionList.get(selectedDeductionIndex).getCoupon_money();
				}
				selectDeduction(selectedDeductionIndex);
				updateFlbDeduction(flbSwitch.getTag().equals("1"),select_djq);

				updatePrice(select_djq, false);
				resetSubsidy();
			}
		}else if (payButton.getId() == MResource.getIdByName(this, "id", "btn_pay")) {
			payZero();
		}
	}

	/**
	 * Picks the landscape or portrait layout from the current orientation. It reads the order,
	 * rounds its real price to two decimals, and builds the views before starting the asset,
	 * coupon and channel requests. It also registers a handler for the host's pay_result_event so
	 * that a payment made by the host is confirmed by an order query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(MResource.getIdByName(this, "layout", "ttw_charge_l"));
		} else {
			setContentView(MResource.getIdByName(this, "layout", "ttw_charge"));
		}

		// The order_info extra is required; each later step reads and writes this object.
		orderInfo = (OrderInfo) getIntent().getSerializableExtra(
				"order_info");
		orderInfo.realPrice = Double.valueOf(priceFormat.format(orderInfo.realPrice));

		initViews();
		refreshUserInfo();
		loadDeductions();

		loadChannels();
		GameSDK.registerEventHandler("pay_result_event", new EventHandler() {
			@Override
			public void onEvent(String data) {
				Logger.msg(String.format("receive payment event, data = %s", data));
				onPayResultEvent(data);

			}
		});

	}

	@Override
	protected void onDestroy() {
		try {
			dismissDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// A back press reports the same -5 cancel as the back button, then leaves the key to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			paymentListener.paymentError(new PaymentErrorMsg(-5, "用户取消支付！",
					orderInfo.realPrice));
			ret = super.onKeyDown(keyCode, event);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wx flow leaves this screen, so on return a non-empty orderId with payType wx
		// triggers an order query one second later. Other channels are confirmed elsewhere.
		if (!TextUtils.isEmpty(orderInfo.orderId)) {
			if ("wx".equals(orderInfo.payType)) {
				showDialog("支付结果查询中...");
				payHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new OrderQueryTask().execute();
					}
				}, 1000);
			}
		}
	}

	/**
	 * Shows the real-name identity dialog, which cannot be dismissed by an outside touch or the
	 * back key. Clearing FLAG_ALT_FOCUSABLE_IM and setting an EditText lets the dialog take
	 * keyboard input. A successful bind closes this screen; a cancel only closes the dialog.
	 */
	private void showIdentifyDialog(){

		final IdentifyDialog identifyDialog = new IdentifyDialog(this);
		identifyDialog.setCanceledOnTouchOutside(false);
		Window window=identifyDialog.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		EditText editText=new EditText(this);
		identifyDialog.setView(editText);
		identifyDialog.setCancelable(false);//禁用返回键
		identifyDialog.show();
		identifyDialog.setIdentifyCallback(new IdentifyCallback() {
			@Override
			public void doCancel() {
				identifyDialog.dismiss();
			}

			@Override
			public void onBindSuccess(boolean success) {
				if (success){
					Toast.makeText(ChargeActivity.this, "实名认证成功", Toast.LENGTH_SHORT).show();
					identifyDialog.dismiss();
					finish();
				}
			}
		});
	}

	/**
	 * Used in cloud-game mode, where the host handles the payment; the outcome arrives through the
	 * pay_result_event handler registered in onCreate.
	 */
	public  void sendYunPay(String url,String payType) {
		// The event is sent to the host as JSON named aiqu_game_pay_request.
		YunPayRequest payReq  = new YunPayRequest(url,payType);
		Event<YunPayRequest> payEvent = new Event<>("aiqu_game_pay_request",payReq);
		Gson gson = new Gson();
		Logger.msg(gson.toJson(payEvent));
		GameSDK.sendMessage(gson.toJson(payEvent));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 支付宝H5页面返回后查询订单结果
		if(requestCode == 400){
			// RESULT_BACK and RESULT_FINISHED both lead to the same delayed query, so the server
			// decides the outcome rather than the page. The one-second delay is posted on
			// payHandler.
			if(resultCode == AlipayH5WebActivity.RESULT_BACK){
				showDialog("支付结果查询中...");
				payHandler.postDelayed(new Runnable() {
					public void run() {
						new OrderQueryTask().execute();
					}
				}, 1000);
			}
		}
		if(requestCode == 400){
			if (resultCode == AlipayH5WebActivity.RESULT_FINISHED){
				showDialog("支付结果查询中...");
				payHandler.postDelayed(new Runnable() {
					public void run() {
						new OrderQueryTask().execute();
					}
				}, 1000);
			}
		}

	}

	/**
	 * Fetches coupons for this user, game, agent, app, sub-user and original price, and sorts them
	 * into djqList, flbList and bybtList by av. It preselects the first djq coupon so the initial
	 * price already includes it, and rebuilds the display list in the order djq, flb, bybt. A null
	 * result leaves the list empty and the price untouched; the channel list is reloaded in either
	 * case.
	 */
	public void loadDeductions() {
		new AsyncTask<Void, Void, List<DeductionInfo>>() {
			@Override
			protected List<DeductionInfo> doInBackground(Void... params) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("z", ValnonorSDKAppService.userInfo.username);
					jsonObject.put("e", ValnonorSDKAppService.gameId);
					jsonObject.put("f", ValnonorSDKAppService.agentId);
					jsonObject.put("b", ValnonorSDKAppService.appId);
					jsonObject.put("mm",orderInfo.originalPrice);
					jsonObject.put("xiaohao", ValnonorSDKAppService.userInfo.subUsername);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ApiClient.getInstance(ChargeActivity.this).getDeductionList(jsonObject.toString());
			}

			@Override
			protected void onPostExecute(List<DeductionInfo> list) {
				super.onPostExecute(list);


				deductionList.clear();

				if (list != null) {

					for (DeductionInfo deductionInfo : list) {
						if ("1".equals(deductionInfo.getAv())) {
							djqList.add(deductionInfo);
						} else if ("2".equals(deductionInfo.getAv())) {
							flbList.add(deductionInfo);
						} else if ("3".equals(deductionInfo.getAv()) || "4".equals(deductionInfo.getAv())) {
							bybtList.add(deductionInfo);
						}
					}

					if(djqList.size() > 0) {
						djqList.get(0).setSelect(true);
						selectedDeductionIndex = 0;
						selectedCid = djqList.get(0).getCid();
						// The price is computed before the list is bound, so the first coupon is
						// already deducted when the screen shows it: a price of 100 with a coupon
						// of 10, no flb and discount 1 gives 90.
						updatePrice(djqList.get(0).getCoupon_money(), false);

					} else {
						updatePrice(0, false);
					}

					deductionList.addAll(djqList);
					deductionList.addAll(flbList);
					deductionList.addAll(bybtList);

					if (djqList.size() > 0) {
						setupDeductionList(deductionList, new DeductionCategroyBean(djqList.size(), djqList.get(0).getCoupon_money()));
					} else {
						setupDeductionList(deductionList, new DeductionCategroyBean(0, 0));
					}
				}

				loadChannels();
			}
		}.execute();
	}
}
