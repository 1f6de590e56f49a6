/*
 * Checks that AsyncTask.execute runs doInBackground on a thread other than the caller's, with its
 * varargs as the array, and that onPostExecute receives the result on that same thread.
 */
package id.co.cyrezo.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncTaskTest {
    /** Joins its params on a pool thread and hands the result to the queue. */
    static class JoinTask extends AsyncTask<String, Void, String> {
        /**
         * With capacity one, poll with a timeout turns a missing callback into a failed assertion
         * after five seconds instead of a hang.
         */
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        /**
         * Volatile so the test thread sees the worker written on the pool thread.
         */
        volatile Thread worker;

        @Override
        protected String doInBackground(String[] params) {
            worker = Thread.currentThread();
            // For ("a", "b") this yields "2:a,b".
            return params.length + ":" + String.join(",", params);
        }

        @Override
        protected void onPostExecute(String result) {
            results.add(Thread.currentThread() == worker ? result : "onPostExecute on another thread");
        }
    }

    @Test
    public void executeRunsInTheBackgroundAndHandsOnTheResult() throws Exception {
        JoinTask task = new JoinTask();
        task.execute("a", "b");
        assertEquals("2:a,b", task.results.poll(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), task.worker);
    }

    @Test
    public void executeWithNoParamsHandsAnEmptyArray() throws Exception {
        JoinTask task = new JoinTask();
        // No varargs give an empty array, so the count is 0 and the join is "", yielding "0:".
        task.execute();
        assertEquals("0:", task.results.poll(5, TimeUnit.SECONDS));
    }
}
