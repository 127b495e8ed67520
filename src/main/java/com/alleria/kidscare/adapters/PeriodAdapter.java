/*
 * Lists allowed-hour periods as 12-hour ranges such as "8am - 11am" and marks the one covering the
 * current hour today. A row's delete icon zeroes that period's hours in the Firebase day node, but
 * the icon appears only when the context is ScheduleActivity's stored instance. LockAdapter fills
 * it from get_schedules, where an end is exclusive and may be 24.
 */
package com.alleria.kidscare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.activities.ScheduleActivity;
import com.alleria.kidscare.configurations.Period;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PeriodAdapter extends RecyclerView.Adapter<PeriodAdapter.ViewHolder> {

    /**
     * Holds a reference, not a copy, so LockAdapter can fill the list after constructing the
     * adapter.
     */
    private final List<Period> items;
    Context context;

    public PeriodAdapter(Context context, List<Period> items){
        this.items=items;
        this.context = context;

    }

    @Override
    public PeriodAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.row_period,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PeriodAdapter.ViewHolder holder, int position) {
        final Period item=items.get(position);
        // Holders are kept out of the recycle pool and each position has its own view type, so no
        // period shares a holder.
        holder.setIsRecyclable(false);

        // Example: start 15 gives "3pm", 0 gives "12am", 12 gives "12pm", 9 gives "9am".
        if (item.getStart()>12){
            holder.start_12=item.getStart()-12+"pm";
        }
        else   if (item.getStart()==0){
            holder.start_12="12am";
        }
        else   if (item.getStart()==12){
            holder.start_12="12pm";
        }
        else{
            holder.start_12=item.getStart()+"am";
        }


        // an end of 24 means midnight
        if (item.getEnd()>12 && item.getEnd()<24){
            holder.end_12=item.getEnd()-12+"pm";
        }
        else   if (item.getEnd()==0 || item.getEnd()==24){
            holder.end_12="12am";
        }
        else   if (item.getEnd()==12){
            holder.end_12="12pm";
        }
        else{
            holder.end_12=item.getEnd()+"am";
        }

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EE", Locale.ENGLISH);
        // The same lowercase English weekday key that LockAdapter uses for the day node, so it can
        // be compared with item.getDay().
        final String day=simpleDateformat.format(date).toLowerCase();

        // highlight the period that is running right now
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)<item.getEnd() &&
                ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY)>=item.getStart())) && item.getDay().equals(day)){
            // At 9:40 on a Monday, a "mon" period from 8 to 11 is marked because 8 <= 9 < 11; at
            // 11:00 it is not, since the end hour is exclusive.
            holder.green.setVisibility(View.VISIBLE);
        }else
            holder.green.setVisibility(View.GONE);
        holder.period.setText(holder.start_12+" - "+holder.end_12);

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Delete(item);
            }
        });
        // Compared by identity with ScheduleActivity's static field, so rows built with
        // LockAdapter's context hide the icon.
        if (context==ScheduleActivity.scheduleActivity)
            holder.delete.setVisibility(View.VISIBLE);
        else
            holder.delete.setVisibility(View.GONE);
    }

    /**
     * Writes 0 to every hour from start up to, but not including, end, under the parent and kid
     * ids in USER_DATA. An end of 0 is first changed to 24 on the item itself. Example: a period
     * from 8 to 11 writes 0 to "8", "9" and "10".
     */
    private void Delete(Period item) {
        Map<String,Object> map=new HashMap<>();
        if (item.getEnd()==0) item.setEnd(24);
        for (int i = item.getStart(); i < item.getEnd(); i++) {
            map.put(""+i,0);
        }
        FirebaseDatabase.getInstance().getReference().child("schedules").child(USER_DATA.parent_id).child(USER_DATA.kid_id).child(item.getDay()).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The list itself is not edited, so the row goes away only when the list owner
                // rebuilds it, as LockAdapter's day listener does on this change.
                if (!task.isSuccessful()) return;
                Toast.makeText(context, "Item removed", Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(context, "Error :"+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return (items!=null?items.size():0);
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView period;
        View green;
        ImageView delete;
        String start_12="",end_12="";

        public ViewHolder(View itemView) {
            super(itemView);
            period=itemView.findViewById(R.id.period);
            green=itemView.findViewById(R.id.green);
            delete=itemView.findViewById(R.id.delete);
        }
    }

    public  interface OnItemClickListener {
        void onItemClick(Period item);
    }
}
