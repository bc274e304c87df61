/*
 * Backs the navigation drawer list, turning each DrawerItem into a row with an icon, a title and
 * an optional counter. The list passed to the constructor is held by reference, so changes to it
 * show up the next time the list view asks for rows.
 */
package net.belviren.boardwalkapp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.model.DrawerItem;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row order and count follow this list directly; getCount and getItem read it on every call.
     */
    private ArrayList<DrawerItem> items;

    public DrawerListAdapter(Context context, ArrayList<DrawerItem> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so ids are only stable while the list order stays the
        // same.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A recycled row is reused as is, so every field below must be set again for each
        // position, or it would keep the previous item's icon, title or counter.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout's root layout parameters are not applied
            // from the list view.
            view = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView counter = (TextView) view.findViewById(R.id.counter);

        icon.setImageResource(items.get(position).getIconResource());        
        title.setText(items.get(position).getTitle());
         
        // Display count if counter is enabled
        if(items.get(position).hasCounter()){
            counter.setText(items.get(position).getCounterText());
            counter.setVisibility(View.VISIBLE);
        }else{
            // Hide the counter
            counter.setVisibility(View.GONE);
        }        
        return view;
    }

}
