/*
 * Binds ListModel entries to rows of a ListView: each row is either recycled or inflated fresh,
 * then given the model's name, its value and the value's alignment.
 */
package cn.com.fenvolio.mlkcpancun;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Fills one row of the given layout per field: the name in tv_name, the value in tv_value.
 */
public class ListAdapter extends ArrayAdapter<ListModel> {

    private final int resourceId;

    public ListAdapter(Context context, int resourceId, List<ListModel> objects) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ListModel model = getItem(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(model.getName());
        TextView tvValue = view.findViewById(R.id.tv_value);
        tvValue.setText(model.getValue());
        // Gravity is set on every bind, both ways, because a recycled row may still carry the
        // alignment of the field it showed before.
        tvValue.setGravity(model.isAlignLeft() ? Gravity.START : Gravity.END);
        return view;
    }
}
