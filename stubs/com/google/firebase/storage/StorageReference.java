// Stand-in for Firebase Storage: a path to a stored file.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String name) { return new StorageReference(path + "/" + name); }

    public UploadTask putFile(Uri uri) { return new UploadTask(this, uri); }

    // Already complete when returned.
    public Task<Uri> getDownloadUrl() {
        File f = FirebaseStorage.file(path);
        // Gives a file Uri, while real Storage gives an https download URL.
        return f.exists() ? Tasks.forResult(Uri.fromFile(f)) : Tasks.<Uri>forException(new FileNotFoundException(path));
    }
}
