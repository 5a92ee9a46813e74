/*
 * Shows a list of coupons, binding each DealResult.DataBean to a recycled row through a
 * CouponHolder that caches the row's views. The int mode, given at construction or through
 * setMode, decides how the claim button behaves. Mode 2 shows coupons already received, with a
 * gray button that does nothing. Any other mode makes the button a claim action that reports the
 * row position to the OnCouponClickListener. Button state, tags and text are written again on
 * every getView call, so a recycled row is overwritten for each coupon.
 */
package app.coupon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.util.MResource;

import app.util.DensityUtil;
import app.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Function: 优惠券列表adapter
 * @type: CouponListAdapter
 */
public class CouponListAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list and keeps that list by reference, so
     * the empty default is not what the adapter reads after construction.
     */
    private List<DealResult.DataBean> coupons = new ArrayList<>();
    /**
     * A value of 2 means the coupons are already received, and every other value shows the claim
     * button. It is read on each getView call, so rows change after setMode only once the list is
     * redrawn, for example through notifyDataSetChanged.
     */
    private int mode;
    private Context context;
    /**
     * May stay null. The button's handler checks for null when it is clicked, so a listener set
     * after the rows are drawn still gets clicks.
     */
    private OnCouponClickListener clickListener;

    public CouponListAdapter(Context context, int mode, List<DealResult.DataBean> coupons) {
        this.coupons = coupons;
        this.mode = mode;
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setClickListener(OnCouponClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a null list or an index outside 0..getCount()-1;
        // with three coupons, position 3 gives null.
        return coupons == null || position < 0 || position >= getCount() ? null : coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return mode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CouponHolder holder;
        // A row is inflated only when there is none to recycle. Its views are found once, by name
        // through MResource, and stored in the tag so that later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "window_coupon_item"), null);
            holder = new CouponHolder();
            holder.money = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "deduction_money"));
            holder.conditions = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "deduction_conditions"));
            holder.time = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "deduction_time"));
            holder.getButton = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "deduction_get"));
            holder.shopName = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "deduction_server1"));
            holder.djqTag = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_djq"));
            holder.vipTag = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_vip"));
            convertView.setTag(holder);
        } else {
            holder = (CouponHolder) convertView.getTag();
        }

        DealResult.DataBean coupon = (DealResult.DataBean) getItem(position);
        // mode 2: coupons already received, no claim action
        if (mode == 2) {
            // The listener is cleared because a recycled row may still hold the claim handler that
            // a non-2 bind set.
            holder.getButton.setOnClickListener(null);
            holder.getButton.setTextColor(ColorStateList.valueOf(Color.parseColor("#F8F8F8")));
            // setBackgroundTintList exists only from API 21 (Lollipop), so older devices skip the
            // tint here and, in the other branches, the text color as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.getButton.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
            }
            // end_time is parsed as seconds and scaled to milliseconds: "1700000000" becomes
            // 1700000000000 ms. A later clock marks the coupon expired (已过期) with the button
            // visible. Otherwise the button reads received (已领取) but is hidden.
            if (System.currentTimeMillis() > Long.valueOf(coupon.getEnd_time()) * 1000) {
                holder.getButton.setText("已过期");
                holder.getButton.setVisibility(View.VISIBLE);
            } else {
                holder.getButton.setText("已领取");
                holder.getButton.setVisibility(View.GONE);
            }
            // The VIP tag is hidden in mode 2 whatever the coupon's VIP or tier flags hold.
            holder.vipTag.setVisibility(View.GONE);
        } else {
            // A new listener is set on each bind, so the position it captures is always the row's
            // current one, even after recycling.
            holder.getButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onCouponClick(position);
                    }
                }
            });
            holder.getButton.setText("领取");
            holder.getButton.setVisibility(View.VISIBLE);
            // The VIP flag takes precedence over the is_tx tier. The tag shows only its background
            // image with empty text, and the button turns dark with light yellow text.
            if (coupon.getIs_vip()) {
                holder.vipTag.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.vipTag.getLayoutParams();
                // The width is set on every bind because the tier branch sets 70 dp on the same
                // layout params of a recycled tag.
                layoutParams.width = DensityUtil.dip2px(context, 60.0F);
                holder.vipTag.setBackgroundResource(MResource.getIdByName(context, "drawable", "aiqu_huiyuan"));
                holder.vipTag.setText("");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.getButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#515966")));
                    holder.getButton.setTextColor(ColorStateList.valueOf(Color.parseColor("#FFEF97")));
                }

            } else if (coupon.getIs_tx() == 0) {
                holder.vipTag.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.getButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2ACBAF")));
                    holder.getButton.setTextColor(ColorStateList.valueOf(Color.parseColor("#F8F8F8")));
                }

            } else {
                String tierName;
                // Maps is_tx 1 to 6 to tier names from bronze (青铜) up to king (王者). Any other
                // non-zero value, negative ones included, falls back to bronze.
                switch (coupon.getIs_tx()) {
                    case 1:
                        tierName = "青铜会员";
                        break;
                    case 2:
                        tierName = "白银会员";
                        break;
                    case 3:
                        tierName = "黄金会员";
                        break;
                    case 4:
                        tierName = "铂金会员";
                        break;
                    case 5:
                        tierName = "钻石会员";
                        break;
                    case 6:
                        tierName = "王者会员";
                        break;
                    default:
                        tierName = "青铜会员";
                        break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.getButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#323232")));
                    holder.getButton.setTextColor(ColorStateList.valueOf(Color.parseColor("#FFEF97")));
                }

                // The tier tag is 70 dp wide, wider than the 60 dp VIP tag, so it can hold the
                // tier name drawn over its background.
                holder.vipTag.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.vipTag.getLayoutParams();
                layoutParams.width = DensityUtil.dip2px(context, 70.0F);
                holder.vipTag.setBackgroundResource(MResource.getIdByName(context, "drawable", "aiqu_duanwei"));
                holder.vipTag.setText(tierName);
            }

        }

        // The expiry line shows the same end_time as month-day hour:minute after the 有效期 (valid
        // until) label.
        holder.time.setText("有效期：" + TimeUtil.formatTimestamp(coupon.getEnd_time(), "MM-dd HH:mm"));
        holder.shopName.setText(coupon.getType());
        // An is_djq of exactly "0" shows a note that vouchers and welfare coins can't be combined
        // with this coupon. Any other value hides that note.
        if (coupon.getIs_djq().equals("0")) {
            holder.djqTag.setVisibility(View.VISIBLE);
            holder.djqTag.setText("不支持代金券，福利币");
        } else {
            holder.djqTag.setVisibility(View.GONE);
        }

        holder.money.setText(coupon.getCoupon_money());
        holder.conditions.setText(coupon.getName());

        return convertView;
    }

    /**
     * Holds the cached views of one row; each inflated row keeps one instance in its tag.
     */
    class CouponHolder {
        private TextView shopName;
        private TextView money;
        private TextView conditions;
        private TextView time;
        private TextView getButton;
        private TextView vipTag;
        private TextView djqTag;
    }

    /**
     * Gets the adapter position of the coupon whose claim button was tapped. Rows bound in mode 2
     * never fire it, because their listener is cleared.
     */
    public interface OnCouponClickListener {
        void onCouponClick(int position);
    }
}
