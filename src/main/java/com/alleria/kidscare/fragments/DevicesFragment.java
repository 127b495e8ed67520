/*
 * The logged-in parent's user_id is read from USER_DATA and encoded by ZXing into a 512 by 512
 * BitMatrix. That matrix is copied into an ARGB pixel array for the qr ImageView. The image is
 * built once per view creation.
 */
package com.alleria.kidscare.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alleria.kidscare.R;
import com.alleria.kidscare.configurations.USER_DATA;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The parent's user id as a QR code, which DecoderActivity on the child's phone scans.
 */
public class DevicesFragment extends Fragment {

    private ImageView qr;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_devices, container, false);
        qr = root.findViewById(R.id.qr);
        String user_id = USER_DATA.getString(getContext(), "user_id");
        try {
            // If encoding throws a WriterException, the stack trace is printed and the ImageView
            // keeps no bitmap, but the view is still returned.
            BitMatrix matrix = new QRCodeWriter().encode(user_id, BarcodeFormat.QR_CODE, 512, 512);
            int[] pixels = new int[512 * 512];
            for (int y = 0; y < 512; y++) {
                for (int x = 0; x < 512; x++) {
                    // Pixels are row-major and get takes (x, y). For example, x=3, y=2 lands at
                    // index 2*512+3 = 1027.
                    pixels[y * 512 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // createBitmap reads the array with a row width of 512, the same as the loop above.
            qr.setImageBitmap(Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return root;
    }
}
