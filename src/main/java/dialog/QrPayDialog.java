/*
 * Turns the given data into a square QR bitmap, 200 dp converted to pixels, when the dialog is
 * first shown. The button closes the dialog and then calls onComplete. The dialog checks no
 * payment state itself, and closing it any other way does not call onComplete.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valnonor.sdk.util.MResource;

import app.util.DensityUtil;
import app.util.QrCode;

/**
 * Shows the QR code of a payment; its button closes it once the player has paid.
 */
public class QrPayDialog extends AlertDialog {
    private final String data;
    private final QrPayDialogListener listener;

    public QrPayDialog(Context context, String data, QrPayDialogListener listener) {
        super(context);
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        setContentView(MResource.getIdByName(context, "layout", "valnonor_qr_dialog"));
        int size = DensityUtil.dip2px(context, 200);
        ((ImageView) findViewById(MResource.getIdByName(context, "id", "iv_qr"))).setImageBitmap(QrCode.createQrBitmap(data, size, size));
        findViewById(MResource.getIdByName(context, "id", "btn_qr_complete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means onComplete can open another dialog or screen without this
                // one still showing.
                dismiss();
                listener.onComplete();
            }
        });
    }

    public interface QrPayDialogListener {
        void onComplete();
    }
}
