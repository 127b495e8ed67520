/*
 * Shows one row per Child with three lock-mode buttons, an online/lock dot and today's allowed
 * hours, each kept live from the Firebase Realtime Database. Binding attaches three value
 * listeners. get_lock_type highlights the button matching schedules/parent/child/lock_type,
 * get_schedules groups today's hour flags under that node into periods for a nested PeriodAdapter,
 * and get_lock_state colors the dot from the child's Childes node. The buttons write lock_type
 * through chose_type, and the change returns through the lock-type listener, which recolors the
 * buttons. Each ViewHolder stores its listeners and references so a rebind or recycle detaches the
 * old ones first.
 */
package com.alleria.kidscare.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.activities.ScheduleActivity;
import com.alleria.kidscare.configurations.Child;
import com.alleria.kidscare.configurations.Hour;
import com.alleria.kidscare.configurations.Period;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LockAdapter extends RecyclerView.Adapter<LockAdapter.ViewHolder> {

    private final List<Child> items;
    /**
     * Used for toasts, colors and starting ScheduleActivity; NEW_TASK is added on that start
     * because this context need not be an Activity.
     */
    Context context;
    int kids;

    public LockAdapter(Context context, List<Child> items){
        this.items=items;
        this.context = context;

    }

    @Override
    public LockAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.row_lock,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LockAdapter.ViewHolder holder, int position) {
        // Also stored on the holder, because chose_type reads the parent and child ids from
        // holder.kid rather than from a parameter.
        final Child item=items.get(position);
        holder.kid=items.get(position);
        holder.setIsRecyclable(true);


        // Picasso shows ic_boy until the image arrives; the catch discards any exception raised
        // while setting up the request, so the rest of the row still binds.
        try {
            Picasso.get().load(item.getIMAGE()).placeholder(R.drawable.ic_boy).into(holder.image);
        }
        catch (Exception e){

        }
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(context, ScheduleActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("parent",item.getPARENT_ID());
                i.putExtra("id",item.getCHILD_ID());
                i.putExtra("name",item.getCHILDNAME());
                i.putExtra("image",item.getIMAGE());
                context.startActivity(i);
            }
        });
        holder.name.setText(item.getCHILDNAME());
        // The date is formatted at bind time, so a row left on screen past midnight keeps the
        // earlier date until it is rebound.
        holder.title.setText("ALLOWED SCREEN TIME : "+new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));
        holder.unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing inprogress before each write stops a countdown from setProgress or
                // SET_PROGRESS on this holder, since both check the flag before their next step.
                holder.inprogress=false;
                chose_type(holder,"1");
            }
        });
        holder.lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder.inprogress=false;
                chose_type(holder,"2");
            }
        });
        holder.scheduler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                holder.inprogress=false;
                chose_type(holder,"3");
            }
        });
        // The three listeners answer independently and share one loading bar, so whichever answers
        // first hides it.
        get_lock_type(holder,item);
        get_schedules(holder,item);
        get_lock_state(holder,item);
    }

    /**
     * Gives the accent color to the button for the stored code and colorPrimaryDark to the other
     * two; for example a stored 2 highlights lock. A code outside 1 to 3 leaves the colors as they
     * were, and an absent node shows a prompt to pick a type.
     */
    private void get_lock_type(ViewHolder holder,Child item) {

        holder.loading.setVisibility(View.VISIBLE);
        // Detaching the holder's previous listener first keeps a reused row from also following
        // the child it showed before.
        if (holder.typeListener != null) holder.typeRef.removeEventListener(holder.typeListener);
        holder.typeRef = FirebaseDatabase.getInstance().getReference().child("schedules").child(item.getPARENT_ID()).child(item.getCHILD_ID()).child("lock_type");
        holder.typeListener = holder.typeRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                holder.loading.setVisibility(View.GONE);
                if (snapshot.exists()){
                    // Read through toString, so both the string "2" written by chose_type and a
                    // numeric 2 parse; non-integer text throws NumberFormatException.
                    int v =Integer.parseInt(snapshot.getValue().toString());
                    if (v==1){
                        holder.unlock.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                        holder.lock.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        holder.scheduler.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    }
                    else   if (v==2){
                        holder.unlock.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        holder.lock.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                        holder.scheduler.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                    }
                    else   if (v==3){
                        holder.unlock.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        holder.lock.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        holder.scheduler.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    }
                }else{
                    Toast.makeText(context, "Please select lock type", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                holder.loading.setVisibility(View.GONE);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * While last_lock is fresh, the dot is green for state "unlocked" and red for any other state;
     * otherwise it is gray. If last_lock or state is missing, the dot keeps whatever image it had.
     */
    private void get_lock_state(ViewHolder holder,Child item) {

        holder.loading.setVisibility(View.VISIBLE);
        if (holder.stateListener != null) holder.stateRef.removeEventListener(holder.stateListener);
        // The listener covers the whole child node, so a change to any key under it reruns the
        // check.
        holder.stateRef = FirebaseDatabase.getInstance().getReference().child("Childes").child(item.getPARENT_ID()).child(item.getCHILD_ID());
        holder.stateListener = holder.stateRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The freshness check runs only when the node changes, so a dot does not turn gray
                // by time passing alone.
                holder.loading.setVisibility(View.GONE);
                if (snapshot.hasChild("last_lock") &&snapshot.hasChild("state")){
                    // minutes since midnight; the child is considered offline if last_lock is older than 5 minutes
                    int current_time=Calendar.getInstance().get(Calendar.HOUR_OF_DAY)*60 + Calendar.getInstance().get(Calendar.MINUTE);
                    // Example at 10:07, where current_time is 607. A last_lock of 603 gives 4, so the dot
                    // is colored. A last_lock of 600 gives 7, so it is gray. A last_lock above 607
                    // is also gray, which includes values written late on the previous day.
                    if ( (current_time-Integer.parseInt( snapshot.child("last_lock").getValue().toString()))>5 || current_time<Integer.parseInt( snapshot.child("last_lock").getValue().toString())){
                        holder.lock_state.setImageResource(R.drawable.ic_dot_gray);
                    }else{
                        if (snapshot.child("state").getValue().toString().equals("unlocked")){
                            holder.lock_state.setImageResource(R.drawable.ic_dot_green);
                        }else{
                            holder.lock_state.setImageResource(R.drawable.ic_dot_red);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                holder.loading.setVisibility(View.GONE);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * updateChildren replaces only the lock_type key, leaving the day nodes read by get_schedules
     * untouched. Success draws nothing here: the listener from get_lock_type receives the new
     * value and recolors the buttons. On failure the task's exception message is toasted.
     */
    private void chose_type(ViewHolder holder,String type) {
        Map<String,Object> map=new HashMap<>();
        map.put("lock_type",type);
        holder.loading.setVisibility(View.VISIBLE);
        FirebaseDatabase.getInstance().getReference().child("schedules").child(holder.kid.getPARENT_ID()).child(holder.kid.getCHILD_ID()).updateChildren(map).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                holder.loading.setVisibility(View.GONE);
                if (task.isSuccessful()){

                }else{
                    Toast.makeText(context, "Error :"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the day node named by the lowercase English short weekday, such as "mon" or "sat".
     * Hour keys "0" to "23" holding "1" count as allowed; a missing key or any other value ends a
     * run.
     */
    private void get_schedules(ViewHolder holder, Child child) {
        holder.loading.setVisibility(View.VISIBLE);
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EE", Locale.ENGLISH);
        final String day=simpleDateformat.format(date.getTime()).toLowerCase();
        if (holder.dayListener != null) holder.dayRef.removeEventListener(holder.dayListener);
        holder.dayRef = FirebaseDatabase.getInstance().getReference().child("schedules").child(child.getPARENT_ID()).child(child.getCHILD_ID()).child(day);
        holder.dayListener = holder.dayRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                holder.loading.setVisibility(View.INVISIBLE);
                if (snapshot.exists()){
                    // A new list and PeriodAdapter are made on each update, so periods from an
                    // earlier snapshot never mix with the new ones.
                    holder.periods=new ArrayList<>();
                    holder.adapter=new PeriodAdapter(holder.itemView.getContext(),holder.periods);
                    holder.recyclerView.setAdapter(holder.adapter);
                    // group consecutive allowed hours ("1") into periods
                    for (int i = 0; i < 24; i++) {
                        Period period=new Period(0,0,day);
                        if (snapshot.hasChild(""+i) )
                            if (snapshot.child(""+i).getValue().toString().equals("1")){
                                period.setStart(i);
                                // The while stops at the first hour not flagged, which becomes the
                                // exclusive end; the for loop's i++ then skips that hour, already
                                // known not to be "1". Example: hours 8, 9 and 10 flagged and 11
                                // not gives a period from 8 to 11, and a run through hour 23 ends
                                // at 24.
                                while (snapshot.hasChild(""+i) && snapshot.child(""+i).getValue().toString().equals("1")){
                                    i++;
                                }
                                period.setEnd(i);
                            if (!holder.periods.contains(period)){
                                holder.periods.add(period);
                            }
                    }
                        // Inside the loop, so the grid is refreshed once per hour checked.
                        holder.adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                holder.loading.setVisibility(View.INVISIBLE);
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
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

    /**
     * Sets the bar, then on a new thread sleeps one second and repeats with 1000 less, as long as
     * inprogress is true at each call. At zero or below it writes lock type 1 through chose_type.
     * Starting at 3000 shows 3000, 2000, 1000 and 0, then writes.
     */
    private void setProgress(ViewHolder holder,int progress){
        holder.progressBar.setProgress(progress);
        if (!holder.inprogress )return;
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie){
                    ie.printStackTrace();
                }
                if (progress<=0){
                    chose_type(holder,"1");
                }else{
                    setProgress(holder,progress-1000);
                }
            }
        }); myThread.start();

    }
    /**
     * Steps the bar down by 200 every 200 ms through a Handler on the calling thread's looper. It
     * stops after showing zero or below, and resets the bar to 0 and stops if inprogress was
     * cleared. Starting at 600 shows 600, 400, 200, 0.
     */
    private void SET_PROGRESS(ViewHolder holder, int progress){
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               holder.progressBar.setProgress(progress);
                if (progress<=0){
                    return;
                }else{
                    if (!holder.inprogress){
                        holder.progressBar.setProgress(0);
                        return;}
                    SET_PROGRESS(holder, progress-200);
                }
            }
        },200);
    }


    /**
     * Using the position as the view type puts every row in its own type, so a holder is reused
     * only for the same position.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * Detaches all three listeners so a recycled row stops receiving updates; onBindViewHolder
     * also detaches them before attaching new ones.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.typeListener != null) holder.typeRef.removeEventListener(holder.typeListener);
        if (holder.stateListener != null) holder.stateRef.removeEventListener(holder.stateListener);
        if (holder.dayListener != null) holder.dayRef.removeEventListener(holder.dayListener);
    }

    /**
     * Besides the views, it holds per-row state: the bound Child read by chose_type, each Firebase
     * reference paired with its listener so both can be detached, the period list and adapter
     * replaced by get_schedules, and the inprogress flag checked by the countdowns.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        Button lock,unlock,scheduler,edit;
        TextView title,name;
        CircleImageView image;
        RecyclerView recyclerView;
        RecyclerView.LayoutManager layoutManager;

        ProgressBar loading,progressBar;
        ImageView lock_state;
        ArrayList<Period> periods;
        ArrayList<Hour> hours;
        PeriodAdapter adapter;
        CountDownTimer countDownTimer;
        Child kid;
        DatabaseReference typeRef, stateRef, dayRef;
        ValueEventListener typeListener, stateListener, dayListener;
        int m=0;
        boolean inprogress;


        public ViewHolder(View itemView) {
            super(itemView);
            lock_state = itemView.findViewById(R.id.state);
            name = itemView.findViewById(R.id.name);
            image = itemView.findViewById(R.id.image);
            lock = itemView.findViewById(R.id.force_lock);
            unlock = itemView.findViewById(R.id.force_unlock);
            scheduler = itemView.findViewById(R.id.scheduler);
            edit = itemView.findViewById(R.id.edit);
            title = itemView.findViewById(R.id.title);
            recyclerView = itemView.findViewById(R.id.recylerView);
            loading=itemView.findViewById(R.id.loading);
            periods = new ArrayList<>();
            adapter = new PeriodAdapter(itemView.getContext(), periods);
            layoutManager = new GridLayoutManager(itemView.getContext(), 2);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            hours = new ArrayList<>();
            inprogress=false;
        }
    }


    public  interface OnItemClickListener {
        void onItemClick(Child item);

    }
}
