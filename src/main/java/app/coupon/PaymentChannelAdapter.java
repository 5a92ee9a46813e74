/*
 * Lists payment channels, showing each ChannelMessage's channelName beside an icon picked from its
 * numeric channelId, and recycles rows through a two-view holder kept in each row's tag.
 */
package app.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonor.sdk.domain.ChannelMessage;
import com.valnonor.sdk.util.MResource;

import java.util.List;

/**
 * @Function: 支付方式adapter
 * @type: PaymentChannelAdapter
 */
public class PaymentChannelAdapter extends BaseAdapter {
    /**
     * May be null; getCount then reports zero, so the list renders empty instead of failing.
     */
    private List<ChannelMessage> channels;
    private Context context;

    public PaymentChannelAdapter(Context context, List<ChannelMessage> channels) {
        this.channels = channels;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (channels != null) {
            return channels.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentChannelHolder childViewHolder;
        if (convertView == null) {
            // The inflater comes from the context's system service. A row is built only when none
            // is recycled, and its label and icon are cached in the tag.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(MResource.getIdByName(context, "layout", "ttw_charge_list"), null);
            childViewHolder = new PaymentChannelHolder();
            childViewHolder.label = (TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_paymethod"));
            childViewHolder.icon = (ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "iv_payicon"));
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (PaymentChannelHolder) convertView.getTag();
        }
        // Both the id and the name are read from the same list entry at this position.
        int channelId = channels.get(position).channelId;
        childViewHolder.label.setText(channels.get(position).channelName);
        // Several ids share an icon: 2, 6 and 7 use the Alipay drawable, and 3 and 5 the WeChat
        // one. Ids 1, 4 and 8 each have their own drawable. Any other id sets no image, so the
        // ImageView keeps what it showed from the layout or a previous bind.
        switch (channelId) {
            case 1:
                childViewHolder.icon.setImageResource(MResource.getIdByName(context,
                        "drawable", "valnonor_pay_ptb_normal"));
                break;
            case 2:
            case 6:
            case 7:
                childViewHolder.icon.setImageResource(MResource.getIdByName(context,
                        "drawable", "valnonor_pay_alipaynormal_btn"));
                break;
            case 3:
            case 5:
                childViewHolder.icon.setImageResource(MResource.getIdByName(context,
                        "drawable", "valnonor_wechat_icon_normal"));
                break;
            case 4:
                childViewHolder.icon.setImageResource(MResource.getIdByName(context,
                        "drawable", "valnonor_djqnormol_btn"));
                break;

            case 8:
                childViewHolder.icon.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_pay_qrcode"));
                break;
        }
        return convertView;
    }

    /**
     * Cached label and icon for one channel row.
     */
    static class PaymentChannelHolder {

        TextView label;
        ImageView icon;
    }
}
