/*
 * Feeds a ListView from a LinkedList of LineData and reuses row views through a ViewHolder kept in
 * each view's tag. Each getView call binds one row completely, setting the state of every view. A
 * recycled row therefore carries nothing over from the row it showed before.
 */
package cn.com.garvilor.line.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garvilor.line.LineListActivity;
import cn.com.garvilor.utils.AstarUtility;

import com.garvilor.R;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * Rows of the line list: flag, name, "VIP" sign, latency icon and a mark on the current line.
 * Rows the user may not choose are drawn faded; they stay clickable, the screen handles the click.
 */
public class LineDataAdapter extends BaseAdapter {

    private final LinkedList<LineData> listData;

    private final LayoutInflater inflater;

    private final Context context;

    public LineDataAdapter(LinkedList<LineData> listData, Context context, LineListActivity activity) {
        // The list is held by reference, so changes to it appear after notifyDataSetChanged.
        this.listData = listData;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows are reordered or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.line_list_item, parent, false);
            holder = new ViewHolder();
            holder.flag = convertView.findViewById(R.id.line_flag);
            holder.name = convertView.findViewById(R.id.line_name);
            holder.sign = convertView.findViewById(R.id.line_sign);
            holder.signal = convertView.findViewById(R.id.line_signal);
            holder.checked = convertView.findViewById(R.id.line_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LineData data = listData.get(position);
        Drawable flag = data.getImg();
        // A flag missing from the assets decodes to no bitmap: the placeholder flag stands in.
        if (flag instanceof BitmapDrawable && ((BitmapDrawable) flag).getBitmap() == null) {
            flag = AstarUtility.getResBankDrawable(context, "_unknown.png");
        }
        holder.flag.setImageDrawable(flag);
        holder.name.setText(data.getName());
        // The sign is hidden with GONE so that a blank sign takes no room in the row.
        if (StringUtils.isBlank(data.getSign())) {
            holder.sign.setVisibility(View.GONE);
        } else {
            holder.sign.setText(data.getSign());
            holder.sign.setVisibility(View.VISIBLE);
        }
        holder.signal.setImageDrawable(data.getDrawable());
        // checked and enable are unboxed, so every row needs both set. INVISIBLE keeps the mark's
        // space so names line up across rows.
        holder.checked.setVisibility(data.getChecked().intValue() == 1 ? View.VISIBLE : View.INVISIBLE);

        // Any enable value other than 0 counts as allowed. Alpha is set in both branches because a
        // recycled view may come from a faded row.
        boolean enabled = data.getEnable().intValue() != 0;
        holder.name.setEnabled(enabled);
        convertView.setAlpha(enabled ? 1f : 0.5f);
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView flag;
        TextView name;
        TextView sign;
        ImageView signal;
        ImageView checked;
    }
}
