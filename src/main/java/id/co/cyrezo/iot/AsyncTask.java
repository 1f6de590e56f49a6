package id.co.cyrezo.iot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTask<A, B, C> implements Runnable {
    private A[] params;

    @Override
    public void run() {
        // onPostExecute runs on the background thread, right after doInBackground.
        onPostExecute(doInBackground(params));
    }

    protected abstract C doInBackground(A[] params);

    protected abstract void onPostExecute(C result);

    public void execute(A... params) {
        // Null params become an empty array, so doInBackground never gets null; an empty array
        // from the caller is handed on as it is.
        if (params == null)
            this.params = (A[]) new Object[0];
        else
            this.params = params;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
        // The task still runs; then the thread ends instead of waiting for more work.
        executor.shutdown();
    }
}
