/*
 * Builds the navigation drawer menu in a RecyclerView with two row types: icon rows and one toggle
 * row. A row is a toggle row when its name text equals the R.string.name_toggle text. The adapter
 * tracks one selected position. The selected row gets the activated icon and drawerDisableColor
 * text, and the others get the deactivated icon and white text. Tapping a row tells
 * IItemClickListener, moves the selection and rebinds every row. Tapping the toggle sends its
 * checked state to RideNowSwitchHandler. Binding the toggle row reloads the switch from the
 * logged-in driver's isRideNow.
 */
package com.dd.catablackcardriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.common.AppController;
import com.dd.catablackcardriver.listener.IItemClickListener;
import com.dd.catablackcardriver.model.MenuItem;
import com.dd.catablackcardriver.network.RideNowSwitchHandler;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {

    private ArrayList<MenuItem> list;
    public Context context;
    private IItemClickListener listener;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TOGGLE = 1;
    private int mSelectedPos;
    private RideNowSwitchHandler rideNowSwitchHandler;

    public DrawerAdapter(ArrayList<MenuItem> list, Context context, IItemClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        // The selection starts at index 1, so the second row is highlighted before any tap.
        this.mSelectedPos = 1;
        // The handler is given this adapter.
        this.rideNowSwitchHandler = new RideNowSwitchHandler(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        ViewHolder holder = null;

        // getItemViewType only returns TYPE_ITEM or TYPE_TOGGLE, so one of these two branches
        // always builds the holder.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_drawer_adapter, null);
            holder = new ViewHolder(v, viewType);
        }
        else if (viewType == TYPE_TOGGLE) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_toggle_drawer_adapter, null);
            holder = new ViewHolder(v, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int i) {
        MenuItem item = list.get(i);
        // getNameId is a string resource id, resolved to text for the label.
        holder.name.setText(context.getResources().getString(item.getNameId()));
        // Each bind sets either the selected or the unselected style, so recycled holders never
        // keep a stale highlight.
        if(mSelectedPos == i) {
            setBlueResources(holder, item);
        }
        else {
            setBlackResources(holder, item);
        }
        if(holder.holderId == TYPE_TOGGLE) {
            // The switch is reset from the logged-in driver on every bind, so any
            // notifyDataSetChanged brings it back in line with AppController.
            holder.aSwitch.setChecked(AppController.getmLoginDriver().isRideNow());
        }
    }

    @Override
    public int getItemViewType(int position) {
        int toggleString = list.get(position).getNameId();

        // Compares resolved text, not resource ids, so any item whose name text equals the toggle
        // string becomes a toggle row.
        if (context.getString(toggleString).equals(context.getString(R.string.name_toggle))) {
            return TYPE_TOGGLE;
        }
        else {
            return TYPE_ITEM;
        }
    }

    /**
     * Style for unselected rows; the icon is changed only on item rows because toggle rows have no
     * icon view.
     */
    private void setBlackResources(ViewHolder holder, MenuItem item) {
        if(holder.holderId == TYPE_ITEM) {
            holder.icon.setImageResource(item.getIconIdDeactivated());
        }
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    /**
     * Style for the selected row; toggle rows only get the text color change.
     */
    private void setBlueResources(ViewHolder holder, MenuItem item) {
        if(holder.holderId == TYPE_ITEM) {
            holder.icon.setImageResource(item.getIconIdActivated());
        }
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.drawerDisableColor));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout parent;
        TextView name;
        ImageView icon;
        int holderId;
        ToggleButton aSwitch;

        ViewHolder(View itemView, int holderId) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            parent.setOnClickListener(this);

            name = itemView.findViewById(R.id.name);

            // Item rows set only icon and toggle rows set only aSwitch, leaving the other null;
            // this is why holderId is checked before either is used.
            if (holderId == TYPE_ITEM) {
                icon = itemView.findViewById(R.id.icon);
                this.holderId = TYPE_ITEM;
            }
            else if (holderId == TYPE_TOGGLE) {
                aSwitch = itemView.findViewById(R.id.mswitch);
                this.holderId = TYPE_TOGGLE;
                ((LinearLayout) aSwitch.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                aSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ToggleButton flips its state before calling the click listener, so
                        // isChecked already gives the new value.
                        rideNowSwitchHandler.toggleSwitch(aSwitch.isChecked());
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.parent) {
                // The listener receives the tapped position before mSelectedPos changes. Rebinding
                // all rows then clears the old highlight and sets the new one.
                listener.onClick(v, getAdapterPosition());
                mSelectedPos = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }
}
