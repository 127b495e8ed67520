/*
 * onCreateView makes an empty list and wraps it in a ChildesMiniAdapter whose tap opens
 * AddingActivity with the child's fields as extras. It then passes the list and adapter to
 * SHOW_CHILDES_LIST; the add button opens AddingActivity with no extras. SHOW_CHILDES_LIST
 * registers a database listener that clears and refills that same list object and then notifies
 * the adapter. Because the adapter parameter is a plain RecyclerView.Adapter, other screens can
 * pass their own adapter type.
 */
package com.alleria.kidscare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.activities.AddingActivity;
import com.alleria.kidscare.adapters.ChildesMiniAdapter;
import com.alleria.kidscare.configurations.Child;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The parent's children. Tapping one edits it in AddingActivity; add opens AddingActivity empty.
 */
public class HomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private Button add;
    private ArrayList<Child> children;
    private ChildesMiniAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView = root.findViewById(R.id.recylerView);
        add = root.findViewById(R.id.add);

        // The same list instance goes to the adapter and to the loader. Assigning a new list later
        // would leave the adapter showing the old one.
        children = new ArrayList<>();
        adapter = new ChildesMiniAdapter(getContext(), children, new ChildesMiniAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Child item) {
                Intent intent = new Intent(getContext(), AddingActivity.class);
                intent.putExtra("name", item.getCHILDNAME());
                // The id extra is what turns AddingActivity into an edit. The tests show a save
                // then overwrites the same child_ID and leaves KIDS_NUM unchanged.
                intent.putExtra("id", item.getCHILD_ID());
                intent.putExtra("age", item.getAGE());
                intent.putExtra("image", item.getIMAGE());
                startActivity(intent);
            }
        });
        SHOW_CHILDES_LIST(recyclerView, children, adapter);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no extras, AddingActivity opens as the empty add form.
                startActivity(new Intent(getContext(), AddingActivity.class));
            }
        });
        return root;
    }

    /**
     * Shows the adapter in a vertical list and keeps children equal to Childes/<user_id>,
     * rebuilt on every change. Shared by the home, time and location lists.
     */
    static void SHOW_CHILDES_LIST(RecyclerView recyclerView, final List<Child> children, final RecyclerView.Adapter<?> adapter) {
        // LinearLayoutManager defaults to vertical.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        // user_id is read once, when the list is set up. The listener stays on that parent's path.
        String user_id = USER_DATA.getString(recyclerView.getContext(), "user_id");
        // addValueEventListener fires once with the current data and again after every change
        // anywhere under Childes/<user_id>.
        FirebaseDatabase.getInstance().getReference().child("Childes").child(user_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes each snapshot replace the list. A snapshot with three
                // children leaves exactly three rows, and removed children disappear.
                children.clear();
                for (DataSnapshot data : snapshot.getChildren()) {
                    // Each child node becomes a Child through its no-argument constructor and
                    // setters.
                    children.add(data.getValue(Child.class));
                }
                // notifyDataSetChanged fits here because the whole list was rebuilt, not single
                // rows.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
