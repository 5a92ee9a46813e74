/*
 * Shows the coupon page: a shared coupon list that two adapters display, the claimable tab with
 * claim clicks and the received tab without them. load() fetches one mode in the background,
 * refills the list and sets the matching adapter. A claim reloads the claimable tab, so the
 * claimed coupon's state is read from the server again.
 */
package app.window;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.MResource;

import app.coupon.CouponListAdapter;
import app.util.ApiClient;
import app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The user centre's coupons: the game's coupons to claim (mode 1) and those received (mode 2).
 */
class CouponPage implements View.OnClickListener, CouponListAdapter.OnCouponClickListener {
    private final Context context;
    private final View view;
    /**
     * Shared by both adapters; each load clears and refills it, so whichever tab loaded last
     * decides its contents.
     */
    private final List<DealResult.DataBean> coupons = new ArrayList<>();
    private final CouponListAdapter adapter;
    /** The received tab's own adapter: its rows never get the claim listener. */
    private final CouponListAdapter receivedAdapter;
    private final ListView list;

    CouponPage(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "window_coupon"), null);
        AppUtil.setupTitleBar(context, view, "优惠券", this);
        // Mode 1 is the claimable list, and only this adapter reports clicks to onCouponClick.
        adapter = new CouponListAdapter(context, 1, coupons);
        adapter.setClickListener(this);
        receivedAdapter = new CouponListAdapter(context, 2, coupons);
        list = (ListView) view.findViewById(MResource.getIdByName(context, "id", "lv_coupon"));
        list.setAdapter(adapter);
        view.findViewById(MResource.getIdByName(context, "id", "tab_claimable")).setOnClickListener(this);
        view.findViewById(MResource.getIdByName(context, "id", "tab_received")).setOnClickListener(this);
        // The page opens on the claimable tab.
        load(1);
    }

    View getView() {
        return view;
    }

    private void load(final int mode) {
        new AsyncTask<Void, Void, DealResult>() {
            @Override
            protected DealResult doInBackground(Void... voids) {
                return ApiClient.getInstance(context).getCoupons(mode);
            }

            @Override
            protected void onPostExecute(DealResult result) {
                // Cleared even when the request fails, so a failed load shows an empty list.
                coupons.clear();
                if (result != null && "1".equals(result.getA())) {
                    coupons.addAll(result.getC());
                }
                // Setting the adapter again redraws the list with the new rows and picks the
                // adapter for this mode.
                list.setAdapter(mode == 2 ? receivedAdapter : adapter);
            }
        }.execute();
    }

    @Override
    public void onCouponClick(final int position) {
        // The id is read on the main thread, before the list can change under the background task.
        final String couponId = coupons.get(position).getId();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                return ApiClient.getInstance(context).claimCoupon(couponId);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                // Never null, because claimCoupon goes through ApiClient's result(); the toast
                // shows the server's message or the default one.
                Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                load(1);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == MResource.getIdByName(context, "id", "back")) {
            WindowHelper.goBack();
        } else if (id == MResource.getIdByName(context, "id", "close")) {
            WindowHelper.closeAll();
        } else {
            // Any other clicked view is a tab: tab_received loads mode 2, and anything else loads
            // mode 1.
            load(id == MResource.getIdByName(context, "id", "tab_received") ? 2 : 1);
        }
    }
}
