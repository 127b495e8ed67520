/*
 * Same live child list as the home screen, but shown through LockAdapter, so no tap listener is
 * passed here. The list is kept current by HomeFragment.SHOW_CHILDES_LIST, which accepts any
 * RecyclerView.Adapter.
 */
package com.alleria.kidscare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alleria.kidscare.R;
import com.alleria.kidscare.adapters.LockAdapter;
import com.alleria.kidscare.configurations.Child;

import java.util.ArrayList;

/**
 * Screen time: the parent's children through LockAdapter, which opens ScheduleActivity itself.
 */
public class TimeFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<Child> children;
    private LockAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_time, container, false);
        recyclerView = root.findViewById(R.id.recylerView);
        children = new ArrayList<>();
        // LockAdapter receives the same list instance that the loader clears and refills.
        adapter = new LockAdapter(getContext(), children);
        HomeFragment.SHOW_CHILDES_LIST(recyclerView, children, adapter);
        return root;
    }
}
