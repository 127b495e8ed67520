// Stand-in for Firebase Storage: upload progress listener.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
