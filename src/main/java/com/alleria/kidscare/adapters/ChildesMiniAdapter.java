/*
 * Every row reads straight from the caller's list, which is not copied. A caller that refills that
 * list, as HomeFragment.SHOW_CHILDES_LIST does, must notify the adapter itself. The link path
 * reads the child's parent and child ids from the tapped record to build the database path. It
 * needs the context given at construction for the device id lookup and the toast.
 */
package com.alleria.kidscare.adapters;

import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.activities.DecoderActivity;
import com.alleria.kidscare.configurations.Child;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * One row per child: picture and name. A tap goes to the listener when one is given; without one
 * (DecoderActivity on the child's phone) it links this phone to the child.
 */
public class ChildesMiniAdapter extends RecyclerView.Adapter<ChildesMiniAdapter.ViewHolder> {

    /**
     * The caller's own list, used live by getItemCount and onBindViewHolder; adding to or clearing
     * it changes what the next bind sees.
     */
    private final List<Child> items;
    Context context;
    /**
     * Stays null with the two-argument constructor, and that null is what selects device linking
     * on tap.
     */
    private OnItemClickListener listener;

    public ChildesMiniAdapter(Context context, List<Child> items){
        this.items=items;
        this.context = context;
    }

    public ChildesMiniAdapter(Context context, List<Child> items, OnItemClickListener listener){
        // Chaining keeps items and context assigned the same way whichever constructor is used.
        this(context, items);
        this.listener = listener;
    }

    @Override
    public ChildesMiniAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved.
        View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.row_child,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ChildesMiniAdapter.ViewHolder holder, int position) {
        // item is final so the click listener below captures this position's child. The listener
        // is set again on every bind, so a recycled row never keeps the previous child's tap.
        final Child item=items.get(position);
        try {
            // Picasso shows ic_boy until the picture loads. An exception thrown while starting the
            // load is caught, so the name below is still set.
            Picasso.get().load(item.getIMAGE()).placeholder(R.drawable.ic_boy).into(holder.image);
        }
        catch (Exception e){

        }
        holder.name.setText(item.getCHILDNAME());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked at tap time, not at bind time.
                if (listener!=null)
                    listener.onItemClick(item);
                else
                    LINK_DEVICE(item);
            }
        });
    }

    /**
     * Writes this phone's ANDROID_ID to the child's device_ID, then closes DecoderActivity.
     */
    private void LINK_DEVICE(Child item) {
        // This id is what the child's record keeps to mark which phone is the child's.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The path Childes/<parent id>/<child id> is the same node SHOW_CHILDES_LIST reads. Only
        // its device_ID field is replaced.
        FirebaseDatabase.getInstance().getReference().child("Childes").child(item.getPARENT_ID()).child(item.getCHILD_ID())
                .child("device_ID").setValue(id).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The toast and the finish both wait for the write's completion callback, so the
                // decoder screen stays open until the database answers.
                Toast.makeText(context, "This phone is now linked to "+item.getCHILDNAME(), Toast.LENGTH_SHORT).show();
                DecoderActivity.decoderactivity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        return (items!=null?items.size():0);
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        CircleImageView image;
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.image);
            name=itemView.findViewById(R.id.name);
        }
    }

    /**
     * Implemented by each screen that wants the tapped child for itself, instead of linking this
     * phone.
     */
    public  interface OnItemClickListener {
        void onItemClick(Child item);
    }
}
