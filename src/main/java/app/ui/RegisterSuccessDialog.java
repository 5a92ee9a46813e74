/*
 * Shows a title, a username and a password in a dialog whose layout is inflated in onCreate, when
 * the dialog is first shown. Its save button dismisses the dialog and hands the inner content
 * layout to the BitmapSaveListener set by the caller, so the caller can capture it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnonor.sdk.util.MResource;

public class RegisterSuccessDialog extends AlertDialog {

    private Context context;
    /**
     * Kept as a field so the save click passes the same layout that holds the account and password
     * text.
     */
    private LinearLayout contentLayout;

    private String username;
    private String password;
    private String title;

    private BitmapSaveListener listener;
    /**
     * Only stores the values; they reach the views in onCreate. Being protected, it can be called
     * from this package and from subclasses.
     */
    protected RegisterSuccessDialog(Context context, String title, String username, String password) {
        super(context);
        this.context = context;
        this.username = username;
        this.password = password;
        this.title = title;
    }

    /**
     * Must be set before the save button is tapped, because the click calls the listener directly.
     */
    public void setListener(BitmapSaveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "valnonor_register_dialog"), null);
        setContentView(view);

        contentLayout = view.findViewById(MResource.getIdByName(context, "id", "ll_view"));
        // Made visible explicitly, so the area handed to the listener shows the details whatever
        // the layout's default is.
        contentLayout.setVisibility(View.VISIBLE);

        TextView tvAccount = view.findViewById(MResource.getIdByName(context, "id", "tv_account"));
        TextView tvPwd = view.findViewById(MResource.getIdByName(context, "id", "tv_pwd"));
        TextView tvTitle = view.findViewById(MResource.getIdByName(context, "id", "tv_title"));
        Button saveButton = view.findViewById(MResource.getIdByName(context, "id", "answer_detail_send"));

        tvAccount.setText(username);
        tvPwd.setText(password);
        tvTitle.setText(title);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, so the dialog is gone before the host's save and success
                // handling runs.
                dismiss();
                listener.onViewCaptured(contentLayout);
            }
        });
    }

    /**
     * Single callback taking the view to capture. QuickRegisterView implements it to save an image
     * and then report success.
     */
    public interface BitmapSaveListener {
        void onViewCaptured(View view);
    }

}
