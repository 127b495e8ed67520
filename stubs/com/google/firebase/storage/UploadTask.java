// Stand-in for Firebase Storage: copies the Uri's bytes into the stored file on the main looper.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a Task here, unlike the real UploadTask, so it offers only these three listener methods and
 * no pause, cancel or continuation.
 */
public class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progress = new ArrayList<>();
    private TaskSnapshot last;

    UploadTask(final StorageReference ref, final Uri uri) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { upload(ref, uri); }
        });
    }

    private void upload(StorageReference ref, Uri uri) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = FirebaseStorage.context().getContentResolver().openInputStream(uri)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            }
            byte[] data = buf.toByteArray();
            File f = FirebaseStorage.file(ref.path);
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                int done = 0;
                do {
                    int n = Math.min(65536, data.length - done);
                    out.write(data, done, n);
                    done += n;
                    last = new TaskSnapshot(ref, done, data.length);
                    for (OnProgressListener<? super TaskSnapshot> l : progress) l.onProgress(last);
                } while (done < data.length);
            }
            result.setResult(last);
        } catch (Exception e) {
            result.setException(e);
        }
    }

    /**
     * Only this Activity-bound success listener exists; the real task also takes plain and
     * Executor forms.
     */
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> l) {
        result.getTask().addOnSuccessListener(activity, l);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener l) {
        result.getTask().addOnFailureListener(l);
        return this;
    }

    // A listener added after progress was made gets the latest snapshot, posted.
    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> l) {
        progress.add(l);
        final TaskSnapshot s = last;
        if (s != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { l.onProgress(s); }
        });
        return this;
    }

    public class TaskSnapshot {
        private final StorageReference ref;
        private final long transferred, total;

        TaskSnapshot(StorageReference ref, long transferred, long total) {
            this.ref = ref;
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() { return transferred; }
        public long getTotalByteCount() { return total; }
        public StorageReference getStorage() { return ref; }
    }
}
