/*
 * Runs queued startup steps one at a time, in insertion order, through a Handler on the thread
 * that created the queue, with a delay before each. A step added with autoContinue schedules the
 * next after its own delay. Any other step leaves the queue waiting until continueRun is called.
 * addAsync uses this to run work on an AsyncTask background thread and resume when it finishes.
 */
package com.evriren;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;

class StartTaskQueue
{
    class Task
    {
        public Runnable runnable;
        public long delayAfter;
        public boolean autoContinue;
    }
    
    private ArrayList<Task> mTasks = new ArrayList<Task>();
    /**
     * True from run until the list empties or clear is called; scheduleNext posts nothing while
     * false.
     */
    private boolean mIsRunning = false;
    private long mDefaultNextTaskDelay = 30;

    private boolean mWaitForContinue = false;
    /**
     * Delay saved by the waiting step and applied when continueRun resumes.
     */
    private long mDelayNextTaskAfterContinue = 30;

    private Handler mScheduledTaskHandler = new Handler();

    class AsyncStartTask extends AsyncTask<Void, Void, Void>
    {
        Runnable mTask;

        AsyncStartTask(Runnable pTask)
        {
            mTask = pTask;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            mTask.run();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread after mTask finishes, releasing the queue for its next step.
            continueRun();
        }
    }
    
    public StartTaskQueue()
    {
    }

    public void setDefaultNextTaskDelay(long delay)
    {
        mDefaultNextTaskDelay = delay;
    }

    public void add(Runnable pRunnable)
    {
        addTaskImpl(pRunnable, mDefaultNextTaskDelay, true);
    }

    public void add(Runnable pRunnable, long pDelayAfter, boolean pAutoContinue)
    {
        addTaskImpl(pRunnable, pDelayAfter, pAutoContinue);
    }
    
    public void addAsync(final Runnable pTask)
    {
        addAsync(pTask, 0);
    }
    
    public void addAsync(final Runnable pTask, long pDelayAfter)
    {
        addTaskImpl(new Runnable()
        {
            @Override
            public void run()
            {
                // The wrapper returns at once; the queue resumes only from onPostExecute, after
                // pTask has run.
                new AsyncStartTask(pTask).execute();
            }
        }, pDelayAfter, false);
    }
    
    private void addTaskImpl(Runnable pRunnable, long pDelayAfter, boolean pAutoContinue)
    {
        Task task = new Task();
        task.runnable = pRunnable;
        task.delayAfter = pDelayAfter;
        task.autoContinue = pAutoContinue;
        mTasks.add(task);
    }

    public void run(long firstDelay)
    {
        // Calling run while the queue is running throws.
        if(mIsRunning)
            throw new RuntimeException("Attempt to run start task queue again!");
        
        mIsRunning = true;
        
        scheduleNext(firstDelay);
    }

    public void continueRun()
    {
        if(!mWaitForContinue)
            new RuntimeException("Attempt continue run without async task!");

        mWaitForContinue = false;
        scheduleNext(mDelayNextTaskAfterContinue);
    }

    public void clear()
    {
        // Removing the caller cancels a step that was already posted but has not run.
        mScheduledTaskHandler.removeCallbacks(mNextTaskCaller);
        mIsRunning = false;
        mTasks.clear();
    }
    
    private void scheduleNext(long delay)
    {
        if(mIsRunning)
            mScheduledTaskHandler.postDelayed(mNextTaskCaller, delay);
    }
    
    private void runNext()
    {
    	// Dropping the flag on an empty list makes later continueRun or posted calls do nothing.
    	if(mTasks.isEmpty())
    		mIsRunning = false;

        if(!mIsRunning)
            return;
        
        Task task = mTasks.get(0);
        mTasks.remove(0);
        task.runnable.run();

        if(task.autoContinue)
        {
            mWaitForContinue = false;

            scheduleNext(task.delayAfter);
        } else
        {
            mWaitForContinue = true;
            mDelayNextTaskAfterContinue = task.delayAfter;
        }
    }

    private Runnable mNextTaskCaller = new Runnable()
    {
        @Override
        public void run()
        {
            runNext();
        }
    };
}
