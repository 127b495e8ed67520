/*
 * The parent's children are shown with ChildesMiniAdapter; a tap opens MapsActivity with the
 * child's ids, name and image as extras. The list is filled and kept current by
 * HomeFragment.SHOW_CHILDES_LIST, which shares this list object with the adapter. Each view
 * creation starts a new empty list and a new database listener.
 */
package com.alleria.kidscare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.activities.MapsActivity;
import com.alleria.kidscare.adapters.ChildesMiniAdapter;
import com.alleria.kidscare.configurations.Child;

import java.util.ArrayList;

/**
 * The parent's children; tapping one opens its place in MapsActivity.
 */
public class LocationFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<Child> children;
    private ChildesMiniAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location, container, false);
        recyclerView = root.findViewById(R.id.recylerView);
        // A new list per view creation; it is the object both the adapter and the loader hold.
        children = new ArrayList<>();
        adapter = new ChildesMiniAdapter(getContext(), children, new ChildesMiniAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Child item) {
                Intent intent = new Intent(getContext(), MapsActivity.class);
                // The parent and id extras together are the two keys of the child's node,
                // Childes/<parent>/<child>.
                intent.putExtra("parent", item.getPARENT_ID());
                intent.putExtra("id", item.getCHILD_ID());
                intent.putExtra("name", item.getCHILDNAME());
                intent.putExtra("image", item.getIMAGE());
                startActivity(intent);
            }
        });
        HomeFragment.SHOW_CHILDES_LIST(recyclerView, children, adapter);
        return root;
    }
}
