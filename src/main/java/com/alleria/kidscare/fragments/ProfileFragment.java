/*
 * The values are read once, in onCreateView, so a change saved afterwards appears only when the
 * view is created again. A key that was never saved shows as a blank field.
 */
package com.alleria.kidscare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.USER_DATA;

/**
 * The parent's name, email and phone, as stored at login.
 */
public class ProfileFragment extends Fragment {

    private TextView name, email, phone;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        name = root.findViewById(R.id.name);
        email = root.findViewById(R.id.email);
        phone = root.findViewById(R.id.phone);
        // The key names must match the ones written at login: name, email and phone.
        name.setText(USER_DATA.getString(getContext(), "name"));
        email.setText(USER_DATA.getString(getContext(), "email"));
        phone.setText(USER_DATA.getString(getContext(), "phone"));
        return root;
    }
}
