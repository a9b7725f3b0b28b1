// Stand-in for the Play services Continuation: makes a new result from a completed task.
package com.google.android.gms.tasks;

public interface Continuation<T, R> {

    R then(Task<T> task) throws Exception;
}
