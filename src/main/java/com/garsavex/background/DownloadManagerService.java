package com.garsavex.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.background.tasks.DeleteMapTask;
import com.garsavex.background.tasks.DeletePhrasebookTask;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.background.tasks.DownloadImagesTask;
import com.garsavex.background.tasks.DownloadMapTask;
import com.garsavex.background.tasks.DownloadPhrasebookTask;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

/**
 * Runs guide tasks one after another on a background thread. Start a task with the intent of
 * {@link #prepareTaskStartIntent}; a guide download task reads its {@link Mode} from the extra
 * {@link #EXTRA_DOWNLOAD_MODE} (default {@link Mode#download}). {@link #prepareTaskCancelIntent}
 * cancels the running and queued tasks of a guide. Each task posts
 * sticky {@link GuideTaskEvent.TaskStartEvent}, {@link GuideTaskEvent.TaskProgressEvent} and
 * {@link GuideTaskEvent.TaskFinishEvent}. The service stops when no task is left.
 */
public class DownloadManagerService extends Service {

    public static final String ACTION_START_TASK = "com.garsavex.background.action.START_TASK";
    public static final String ACTION_CANCEL_TASKS = "com.garsavex.background.action.CANCEL_TASKS";

    public static final String EXTRA_GUIDE = "guide";
    public static final String EXTRA_TASK_TYPE = "task_type";
    public static final String EXTRA_DOWNLOAD_MODE = "download_mode";

    /**
     * Tasks are created on this looper thread, so that tasks building a Handler get one that runs
     * while the task works on the executor.
     */
    private HandlerThread mTaskLooperThread;
    private Handler mTaskLooperHandler;
    private ExecutorService mExecutor;

    private final List<AbstractGuideTask> mTasks = new ArrayList<>();
    /**
     * Start requests whose task is not created yet.
     */
    private int mPendingStarts;
    private int mLastStartId;

    public static Intent prepareTaskStartIntent(Context context, Guide guide, IGuideTask.TaskType taskType) {
        final Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_START_TASK);
        intent.putExtra(EXTRA_GUIDE, guide);
        intent.putExtra(EXTRA_TASK_TYPE, taskType);
        return intent;
    }

    public static Intent prepareTaskCancelIntent(Context context, Guide guide) {
        final Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_CANCEL_TASKS);
        intent.putExtra(EXTRA_GUIDE, guide);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTaskLooperThread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
        mTaskLooperThread.start();
        mTaskLooperHandler = new Handler(mTaskLooperThread.getLooper());
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (mTasks) {
            mLastStartId = startId;
        }
        final String action = intent != null ? intent.getAction() : null;
        final Guide guide = intent != null ? (Guide) intent.getSerializableExtra(EXTRA_GUIDE) : null;
        if (ACTION_START_TASK.equals(action) && guide != null) {
            final IGuideTask.TaskType taskType = (IGuideTask.TaskType) intent.getSerializableExtra(EXTRA_TASK_TYPE);
            final Mode extraMode = (Mode) intent.getSerializableExtra(EXTRA_DOWNLOAD_MODE);
            final Mode mode = extraMode != null ? extraMode : Mode.download;
            synchronized (mTasks) {
                mPendingStarts++;
            }
            mTaskLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(guide, taskType, mode);
                }
            });
        } else if (ACTION_CANCEL_TASKS.equals(action) && guide != null) {
            cancelTasks(guide.getGuideId());
        } else {
            TwLog.w(getClass(), "Ignoring start intent " + intent);
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the task looper thread.
     */
    private void enqueue(Guide guide, IGuideTask.TaskType taskType, Mode mode) {
        AbstractGuideTask task = null;
        try {
            task = newTask(guide, taskType, mode);
        } finally {
            synchronized (mTasks) {
                mPendingStarts--;
                if (task != null) {
                    mTasks.add(task);
                }
            }
        }
        if (task == null) {
            TwLog.w(getClass(), "Unsupported task type " + taskType + " for guide " + guide.getGuideId());
            stopIfIdle();
            return;
        }
        final AbstractGuideTask progressTask = task;
        task.setProgressHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AbstractGuideTask.MESSAGE_TASK_PROGRESS) {
                    EventBus.getDefault().postSticky(new GuideTaskEvent.TaskProgressEvent(progressTask));
                }
            }
        });
        final AbstractGuideTask queuedTask = task;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(queuedTask);
            }
        });
    }

    private AbstractGuideTask newTask(Guide guide, IGuideTask.TaskType taskType, Mode mode) {
        if (taskType == null) {
            return null;
        }
        final Context context = getApplicationContext();
        switch (taskType) {
            case GUIDE_DOWNLOAD_INSTALL:
                return new DownloadGuideTask(guide, context, mode);
            case GUIDE_DELETE:
                return new DeleteGuideTask(guide, context);
            case FACILITIES_DOWNLOAD_INSTALL:
                return new DownloadFacilitiesTask(guide, context);
            case MAP_DOWNLOAD_INSTALL:
                return new DownloadMapTask(guide, context);
            case MAP_DELETE:
                return new DeleteMapTask(guide, context);
            case IMAGES_DOWNLOAD:
                return new DownloadImagesTask(guide, context);
            case PHRASEBOOK_DOWNLOAD:
                return new DownloadPhrasebookTask(guide, context);
            case PHRASEBOOK_DELETE:
                return new DeletePhrasebookTask(guide, context);
            default:
                return null;
        }
    }

    /**
     * Runs on the executor thread.
     */
    private void runTask(AbstractGuideTask task) {
        try {
            if (!task.isCanceled()) {
                EventBus.getDefault().postSticky(new GuideTaskEvent.TaskStartEvent(task));
                if (task.getTaskType() == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL) {
                    SingleGuideAppUtils.onGuideUpdateStarted(this, task.getGuide());
                }
                task.run();
            }
        } catch (Exception e) {
            TwLog.e(getClass(), "Task failed: " + task, e);
            task.setSuccess(false);
        } finally {
            synchronized (mTasks) {
                mTasks.remove(task);
            }
            EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(task));
            if (task.getTaskType() == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL) {
                SingleGuideAppUtils.onGuideUpdateFinished(this, task.getGuide());
            }
            stopIfIdle();
        }
    }

    private void cancelTasks(int guideId) {
        synchronized (mTasks) {
            for (AbstractGuideTask task : mTasks) {
                if (task.getGuideId() == guideId) {
                    task.cancel();
                }
            }
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        final int startId;
        synchronized (mTasks) {
            if (!mTasks.isEmpty() || mPendingStarts > 0) {
                return;
            }
            startId = mLastStartId;
        }
        // Only stops when no start request came after the last one seen.
        stopSelfResult(startId);
    }

    @Override
    public void onDestroy() {
        synchronized (mTasks) {
            for (AbstractGuideTask task : mTasks) {
                task.cancel();
            }
        }
        mExecutor.shutdown();
        mTaskLooperThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
