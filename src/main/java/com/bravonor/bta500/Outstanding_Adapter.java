/*
 * Shows a list of Outstanding_List items in a RecyclerView, one content_outstanding row per item,
 * with its item number and quantity joined as "item / qty". The list given to the constructor is
 * read on each bind and count, so changes to it appear once the adapter is notified.
 */
package com.bravonor.bta500;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class Outstanding_Adapter extends RecyclerView.Adapter<Outstanding_Adapter.ViewHolder> {

    private List<Outstanding_List> data;
    public Context context;



    public Outstanding_Adapter(List<Outstanding_List> data, Context context){
        this.data = data;
        this.context=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_outstanding, parent, false);

        // The context field is replaced by the parent's context each time a row is created.
        context = parent.getContext();

        ViewHolder  holder=new ViewHolder(view);
        return holder;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder,  int position) {
        // For example, item_no "A100" with quantity 5 shows "A100 / 5".
        Outstanding_List item=data.get(position);

        //同行item_no/qty
        holder.txt_item_no.setText(item.item_no+" / "+item.getQty());

    }
    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_item_no;
        public LinearLayout layout;

        /**
         * Views are looked up once per holder, so later binds reuse them.
         */
        public ViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.row_item);
            txt_item_no = view.findViewById(R.id.txt_item_no);
        }
    }

}
