/*
 * Lists countries in a RecyclerView and reports taps. Each row shows the name, the dialing code
 * prefixed with "+", and a flag drawable looked up by name. A tap on a row's parent layout passes
 * the row position to ICountryListener.
 */
package com.dd.catablackcardriver.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dd.catablackcardriver.R;
import com.dd.catablackcardriver.listener.ICountryListener;
import com.dd.catablackcardriver.model.Country;

import java.util.ArrayList;

public class CountrySpinnerAdapter extends RecyclerView.Adapter<CountrySpinnerAdapter.ViewHolder> {

    private Activity activity;
    /**
     * Raw list whose elements are cast to Country on bind, so any other element type fails with
     * ClassCastException when its row is shown.
     */
    private ArrayList list;
    ICountryListener listener;

    /**
     * Holds only the most recently bound item, overwritten on every bind, so it does not identify
     * a tapped row.
     */
    Country country = null;

    public CountrySpinnerAdapter(Activity activity, ArrayList list, ICountryListener listener) {
        this.activity = activity;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so layout params declared on the row's root are not
        // applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_country_dropdown, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        country = (Country) list.get(i);
        holder.name.setText(country.getName());
        holder.dialingCode.setText("+" + country.getDialingCode());
        // Resolves the drawable whose name equals country.getImage(); getIdentifier returns 0 when
        // no drawable has that name.
        int id = activity.getResources().getIdentifier(country.getImage(), "drawable", activity.getPackageName());
        holder.image.setImageResource(id);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView dialingCode;
        ImageView image;
        LinearLayout parent;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            dialingCode = itemView.findViewById(R.id.dialingCode);
            image = itemView.findViewById(R.id.image);
            parent = itemView.findViewById(R.id.parent);
            parent.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and the listener receives it unchanged.
            if (v.getId() == R.id.parent) {
                listener.onCountrySelected(v, getAdapterPosition());
            }
        }
    }

}
