/*
 * Shows label and value pairs as rows in a ListView, recycling row views through a ViewHolder kept
 * in each row's tag. ProfileFragment gives it placeholder pairs first and real values once the
 * profile request answers. The initLoad flag is set once and never cleared; it tells that fragment
 * whether its first load has already run.
 */
package tw.com.drasalix.v2;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter {

    ArrayList<Pair<String, String>> mItems;

    LayoutInflater mInflater;

    boolean initLoad;

    public boolean isInitLoad() {
        return initLoad;
    }

    public void setInitLoad() {
        this.initLoad = true;
    }

    /**
     * A null list becomes an empty one so getCount works; a non-null list is kept by reference.
     */
    public ProfileAdapter(Context context, ArrayList<Pair<String, String>> items) {
        // initialise the data
        if (items!=null) {
            mItems = items;
        }
        else {
            mItems = new ArrayList<>();
        }
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The list must not be null, because getCount calls size() on it.
     */
    public void setItems(ArrayList<Pair<String, String>> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Indexes double as ids, so an id is not tied to a pair once setItems swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            // if it's not recycled, initialise some attributes
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.profile_list_item, null);
            holder.tvName = (TextView)v.findViewById(R.id.tvName);
            holder.tvValue = (TextView)v.findViewById(R.id.tvValue);

            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        Pair<String, String> item = getItem(position);
        // first is the label and second the value. Both are set on every bind, so a recycled row
        // shows no stale text.
        holder.tvName.setText(item.first);
        holder.tvValue.setText(item.second);

        return v;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvValue;
    }

}
