package com.garsavex.background.events;

import com.garsavex.background.tasks.IGuideTask;

/**
 * Events about a guide task run by a download service: started, progressed and finished.
 */
public class GuideTaskEvent {

    private final IGuideTask mTask;

    public GuideTaskEvent(IGuideTask task) {
        mTask = task;
    }

    public IGuideTask getTask() {
        return mTask;
    }

    /**
     * Posted when a task starts.
     */
    public static class TaskStartEvent extends GuideTaskEvent {
        public TaskStartEvent(IGuideTask task) {
            super(task);
        }
    }

    /**
     * Posted when a task reports progress; the progress is the task's.
     */
    public static class TaskProgressEvent extends GuideTaskEvent {
        public TaskProgressEvent(IGuideTask task) {
            super(task);
        }

        public int getProgress() {
            return getTask().getProgress();
        }
    }

    /**
     * Posted when a task finished, whether it succeeded, failed or was cancelled.
     */
    public static class TaskFinishEvent extends GuideTaskEvent {
        public TaskFinishEvent(IGuideTask task) {
            super(task);
        }
    }
}
