// Stand-in for Firebase Storage: files kept under the app's files dir (filesDir/storage/<path>).
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }
    public StorageReference getReference(String path) { return new StorageReference(path); }

    // The Context comes from FirebaseInitProvider, which the manifest declares.
    static Context context() { return FirebaseInitProvider.context; }
    static File file(String path) { return new File(context().getFilesDir(), "storage/" + path); }
}
