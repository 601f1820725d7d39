package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items of type T whose rows are inflated from one layout. Each new row gets
 * a view holder (createViewHolder), kept as the row's tag, and every row shown is bound to its
 * item through bindViewHolder.
 */
public abstract class AdapterUpdater<T, VH> extends BaseAdapter {

    protected final Context context;
    protected List<T> items;
    private final int layoutRes;

    public AdapterUpdater(Context context, List<T> items, int layoutRes) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<T>();
        this.layoutRes = layoutRes;
    }

    public abstract VH createViewHolder(View view);

    public abstract void bindViewHolder(T item, VH holder, int position);

    /**
     * Replaces the rows with a copy of the given items, so the caller's list stays untouched.
     */
    public void setItems(List<T> newItems) {
        items = newItems != null ? new ArrayList<T>(newItems) : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        VH holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (VH) view.getTag();
        }
        bindViewHolder(items.get(position), holder, position);
        return view;
    }
}
