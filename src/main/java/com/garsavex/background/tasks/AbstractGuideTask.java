package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.Guide;

/**
 * Base of the guide tasks: holds the guide, the outcome, the progress and the cancel state.
 * {@link #run()} does the work of {@link #performTaskWork()}. {@link #postProgress()} reports the
 * progress to the handler set with {@link #setProgressHandler(Handler)} as a message with what =
 * {@link #MESSAGE_TASK_PROGRESS}, arg1 = progress in percent, arg2 = 100 and obj = the guide.
 * {@link #getProgressHandler()} is where the task's own work reports to; subclasses may give it
 * their own handler.
 */
public abstract class AbstractGuideTask implements IGuideTask {

  /**
   * The what of the progress messages; no other progress code uses it.
   */
  public static final int MESSAGE_TASK_PROGRESS = 1000;

  protected final Guide mGuide;
  protected final Context mContext;

  /**
   * Kills the task's writes and loops once the task is cancelled.
   */
  public final StorageHelper.TaskKillSwitch taskKillSwitch = new StorageHelper.TaskKillSwitch() {
    @Override
    public boolean shouldKill() {
      return isCanceled();
    }

    @Override
    public void killIfRequired() throws IllegalStateException {
      if (isCanceled()) {
        throw new IllegalStateException(getExceptionMessage());
      }
    }

    public String getExceptionMessage() {
      return "Task cancelled: " + getClass().getName() + " for guide " + getGuideId();
    }
  };

  private volatile boolean mSuccess;
  private volatile boolean mCanceled;
  private volatile int mProgress;
  private volatile Handler mProgressHandler;

  public AbstractGuideTask(Guide guide, Context context) {
    mGuide = guide;
    mContext = context;
  }

  /**
   * Does the work and records its outcome with {@link #setSuccess(boolean)}.
   *
   * @return this task
   */
  public abstract AbstractGuideTask performTaskWork();

  @Override
  public void run() {
    performTaskWork();
  }

  public void setSuccess(boolean success) {
    mSuccess = success;
  }

  @Override
  public boolean isSuccess() {
    return mSuccess;
  }

  public void setProgress(int progress) {
    mProgress = progress;
  }

  /**
   * Sets the progress in percent from a count and its maximum (0 for a maximum of 0 or less).
   */
  public void setProgress(int current, int max) {
    mProgress = max > 0 ? (int) (current * 100L / max) : 0;
  }

  @Override
  public int getProgress() {
    return mProgress;
  }

  /**
   * Sends the progress to the progress handler, if there is one.
   */
  public void postProgress() {
    final Handler handler = mProgressHandler;
    if (handler == null) {
      return;
    }
    final Message message = handler.obtainMessage(MESSAGE_TASK_PROGRESS, mProgress, 100, mGuide);
    handler.sendMessage(message);
  }

  protected Handler getProgressHandler() {
    return mProgressHandler;
  }

  public void setProgressHandler(Handler progressHandler) {
    mProgressHandler = progressHandler;
  }

  public void cancel() {
    mCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return mCanceled;
  }

  @Override
  public int getGuideId() {
    return mGuide != null ? mGuide.getGuideId() : 0;
  }

  public Guide getGuide() {
    return mGuide;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{guideId=" + getGuideId() + ", success=" + mSuccess + ", canceled=" + mCanceled + ", progress=" + mProgress + '}';
  }
}
