/*
 * Sets up the verification form when the dialog is first shown. Cancel goes straight to the
 * callback. Submit sends the trimmed name and ID number to the backend off the main thread, then
 * reports the result on the main thread. The dialog never dismisses itself; the callback decides
 * when it closes.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valnonor.sdk.domain.IdentifyCallback;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.MResource;

import app.util.ApiClient;

/**
 * Real-name verification: a name and an ID number, checked by the backend.
 */
public class IdentifyDialog extends AlertDialog {
    /**
     * Read at click time, so it may be set after show but must be set before a button is tapped.
     */
    private IdentifyCallback identifyCallback;

    public IdentifyDialog(Context context) {
        super(context);
    }

    public void setIdentifyCallback(IdentifyCallback identifyCallback) {
        this.identifyCallback = identifyCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        // The SDK layout, found by name, replaces the AlertDialog's own content.
        setContentView(MResource.getIdByName(context, "layout", "valnonor_identify"));
        final EditText nameInput = (EditText) findViewById(MResource.getIdByName(context, "id", "et_real_name"));
        final EditText idInput = (EditText) findViewById(MResource.getIdByName(context, "id", "et_id_number"));
        findViewById(MResource.getIdByName(context, "id", "btn_identify_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                identifyCallback.doCancel();
            }
        });
        findViewById(MResource.getIdByName(context, "id", "btn_identify_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time and trimmed; empty fields are sent as they are, with no check
                // here.
                final String name = nameInput.getText().toString().trim();
                final String idNumber = idInput.getText().toString().trim();
                new AsyncTask<Void, Void, ResultCode>() {
                    @Override
                    protected ResultCode doInBackground(Void... voids) {
                        return ApiClient.getInstance(context).identify(name, idNumber);
                    }

                    @Override
                    protected void onPostExecute(ResultCode result) {
                        // A failure shows the backend message here, so the callback receives only
                        // false.
                        if (result.code != 1) {
                            Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                        }
                        identifyCallback.onBindSuccess(result.code == 1);
                    }
                }.execute();
            }
        });
    }
}
