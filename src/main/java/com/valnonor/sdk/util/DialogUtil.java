/*
 * Builds and shows AlertDialogs. popDjqDialog composes the payment summary text and hands it to
 * popupWarmPromptDialog, which attaches the listener to the buttons.
 */
package com.valnonor.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.DecimalFormat;

public class DialogUtil {

    /**
     * Confirms a payment: the order, its deductions and discount, and what will be taken, in
     * platform coin (10 to the yuan) or in vouchers as isDjq says.
     */
    public static AlertDialog popDjqDialog(Context context, boolean isDjq, boolean subsidy, double originalPrice, double price,
                                           double couponMoney, double flbDeduction, double discount, OnDialogListener listener) {
        DecimalFormat format = new DecimalFormat("#0.00");
        // Amounts other than the discount and the platform-coin price are printed as raw doubles;
        // for example, 6 shows as 6.0.
        StringBuilder content = new StringBuilder("原价：￥" + originalPrice + "\n");
        // With subsidy on, one notice replaces the couponMoney and flbDeduction lines.
        if (subsidy) {
            content.append("百亿补贴已启用\n");
        } else {
            content.append("抵扣券：-￥" + couponMoney + "\n");
            content.append("福利币抵扣：-￥" + flbDeduction + "\n");
        }
        if (discount < 1) {
            // Example: 0.85 is formatted as "8.50" and parsed back to 8.5, so the line reads 8.5折.
            // A discount of 1 or more adds no line.
            content.append("折扣：" + Double.valueOf(format.format(discount * 10)) + "折\n");
        }
        if (isDjq) {
            content.append("需支付：" + price + "代金券");
        } else {
            // Example: a price of 6 prints 60.0 at ten to one; the voucher branch prints price
            // unchanged.
            content.append("需支付：" + Double.valueOf(format.format(price * 10)) + "平台币");
        }
        // This dialog is always not cancelable and always has a cancel button, so the player must
        // pick one of the two.
        return popupWarmPromptDialog(context, false, true, "确认支付", content.toString(), "确认支付", "取消", listener);
    }

    /**
     * A prompt with a title, a text and a confirm button; showCancel adds the cancel button.
     */
    public static AlertDialog popupWarmPromptDialog(Context context, boolean cancelable, boolean showCancel, String title, String content,
                                                    String confirm, String cancel, final OnDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog closes itself on either button, so the listener need not
                        // dismiss it. listener must be non-null, because confirm always calls it.
                        listener.onConfirm();
                    }
                });
        // Without the cancel button, onCancel is never called. When cancelable is true, back
        // closes the dialog without calling either method.
        if (showCancel) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
        }
        // Shows the dialog and returns it, so callers can dismiss it themselves.
        return builder.show();
    }

    public interface OnDialogListener {
        void onCancel();

        void onConfirm();
    }
}
