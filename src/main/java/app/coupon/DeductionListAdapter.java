/*
 * Feeds an expandable list with exactly one group: a header that summarises a
 * DeductionCategroyBean, with the DeductionInfo entries as its children. Group calls always return
 * the category, and child calls index the deductions list by childPosition alone. Each child row
 * is styled as usable or grayed out according to its av flag. It also carries a selection mark,
 * parenthesised type text in red, an amount with a small currency sign and an expiry line.
 * setCategory swaps the header data, which appears when the header is next bound.
 */
package app.coupon;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnonor.sdk.domain.DeductionCategroyBean;
import com.valnonor.sdk.domain.DeductionInfo;
import com.valnonor.sdk.util.MResource;

import app.util.TimeUtil;

import java.util.Date;
import java.util.List;

/**
 * @Function: 抵扣券和代金券ExpandableListView的Adapter
 * @type: DeductionListAdapter
 */
public class DeductionListAdapter extends BaseExpandableListAdapter {

    /**
     * Kept by reference; the child count and the rows follow its current size and contents.
     */
    private List<DeductionInfo> deductions;
    /**
     * Header data, meaning the usable count and the total amount. It is replaced through
     * setCategory.
     */
    private DeductionCategroyBean category;

    public DeductionListAdapter(DeductionCategroyBean category, List<DeductionInfo> deductions) {
        this.deductions = deductions;
        this.category = category;
    }

    public void setCategory(DeductionCategroyBean category) {
        this.category = category;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored because the single group owns every deduction.
        return deductions.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        DeductionItemHolder holder;
        // A row is inflated only when there is none to recycle. Its views are found by name
        // through MResource with the parent's context and cached in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(MResource.getIdByName(parent.getContext(), "layout", "valnonor_deduction_layout"), null);
            holder = new DeductionItemHolder();
            holder.name = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_name"));
            holder.money = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_money"));
            holder.conditions = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_conditions"));
            holder.time = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_time"));
            holder.useIcon = (ImageView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_use"));
            holder.server = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_server1"));
            holder.content = (LinearLayout) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "deduction_content"));
            convertView.setTag(holder);
        }else {
            holder = (DeductionItemHolder) convertView.getTag();
        }

        DeductionInfo deduction = deductions.get(childPosition);
        // Only an av of exactly "1" gets the usable styling, with dark text and a selected or
        // unselected mark. Any other value takes the grayed branch.
        if (deduction.getAv().equals("1")) {
            holder.content.setBackgroundResource(MResource.getIdByName(parent.getContext(), "drawable", "black_radio_bg"));
            holder.name.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "black")));
            holder.money.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "black")));
            holder.time.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "gray")));
            holder.server.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "black")));

            // The mark comes from the entry's own isSelect flag, so code that toggles the flag
            // must redraw the list for the change to show.
            if (deduction.isSelect()) {
                holder.useIcon.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "aiqu_selected"));
            } else {
                holder.useIcon.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "aiqu_unselected"));
            }
            // The span runs from the first '(' to the first ')', and its end is exclusive, hence
            // end + 1. For "abc(xy)", start is 3 and end is 6, so characters 3 to 6, "(xy)", turn
            // red.
            if (deduction.getType().contains("(")) {
                int start = deduction.getType().indexOf("(");
                int end = deduction.getType().indexOf(")");
                SpannableString spannableString = new SpannableString(deduction.getType());
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.server.setText(spannableString);
            } else {
                holder.server.setText(deduction.getType());
            }
        } else {
            // Unusable entries always get the unselected mark and plain type text, whatever
            // isSelect holds. This overwrites any selected mark or red span left on a recycled row
            // by a usable entry.
            holder.name.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "gray_text")));
            holder.money.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "gray")));
            holder.time.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "gray_text")));
            holder.content.setBackgroundResource(MResource.getIdByName(parent.getContext(), "drawable", "black_radio_bg"));
            holder.useIcon.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "aiqu_unselected"));
            holder.server.setText(deduction.getType());
            holder.server.setTextColor(parent.getContext().getResources().getColor(MResource.getIdByName(parent.getContext(), "color", "gray_text")));
        }
        holder.name.setText(deduction.getCoupon_name());
        String moneys = "\u00a5" + deduction.getCoupon_money();
        SpannableString spannableString = new SpannableString(moneys);
        spannableString.setSpan(new AbsoluteSizeSpan(8, true), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        holder.money.setText(spannableString);
        // Reads 满X元可用, meaning the deduction applies once the payment reaches X yuan.
        holder.conditions.setText("满" + deduction.getPay_money() + "元可用");

        // describeExpiry gets the current time in milliseconds together with the raw end_time.
        String validity = TimeUtil.describeExpiry(TimeUtil.toEpochMillis(new Date()).longValue(), deduction.getEnd_time());
        // A non-empty text other than "已过期" is shown. Any other result falls back to getAv_time().
        if (!TextUtils.isEmpty(validity) && !"已过期".equals(validity)) {
            holder.time.setText(validity);
        } else {
            holder.time.setText(deduction.getAv_time());
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports the same count, as the one group holds all deductions.
        return deductions.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return category;
    }

    @Override
    public int getGroupCount() {
        // The single group is the header row that getGroupView builds.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DeductionGroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(MResource.getIdByName(parent.getContext(), "layout", "aiqu_deduction_pay_header"), null);
            holder = new DeductionGroupHolder();
            holder.countText = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "tv_deduction_count"));
            holder.moneyText = (TextView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "tv_deduction_money"));
            holder.indicator = (ImageView) convertView.findViewById(MResource.getIdByName(parent.getContext(), "id", "iv_indicator"));
            convertView.setTag(holder);
        } else {
            holder = (DeductionGroupHolder) convertView.getTag();
        }

        // The header reads N张可用 (N usable) and shows the amount as a negative yuan figure; a money
        // of 15 shows "-￥15".
        holder.countText.setText(category.getCanUserCount() + "张可用");
        holder.moneyText.setText("-￥" + category.getMoney());
        // The arrow points up while the group is expanded and down while it is collapsed. It is
        // set on every bind, so a recycled header never keeps the wrong arrow.
        if (isExpanded) {
            holder.indicator.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "aiqu_up"));
        } else {
            holder.indicator.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "aiqu_down"));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they don't stay fixed when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Grayed children can be selected too, so their clicks still reach the list's child-click
        // handler.
        return true;
    }


    /**
     * Cached views for one deduction row, stored in that row's tag.
     */
    static class DeductionItemHolder {
        private TextView name;
        private TextView server;
        private TextView money;
        private TextView conditions;
        private TextView time;
        private ImageView useIcon;
        private LinearLayout content;
    }

    /**
     * Cached views for the header row, stored in its tag.
     */
    static class DeductionGroupHolder {

        TextView countText;
        TextView moneyText;
        private ImageView indicator;
    }
}
