package unnamed;

public final class TimeoutController {

    public final ActivityController owner;
    public TimeoutTask timeoutTask;

    public TimeoutController(ActivityController owner) {
        this.owner = owner;
    }

    /**
     * The posted task is removed only if one exists. The pending flag is cleared and the owner
     * made inactive either way.
     */
    public final void cancelTimeout() {
        owner.checkState();
        if (this.timeoutTask != null) {
            ActivityController.getHandler(this.owner).removeCallbacks(this.timeoutTask);
        }
        this.owner.getStore().timeoutPending.set(false);
        this.owner.setActive(false);
    }

    /**
     * The task runs after a fixed 2000 ms, and timeout goes only to the task. Only the latest task is
     * kept, so cancelTimeout can remove only that one.
     */
    public final void startTimeout(long timeout) {
        this.timeoutTask = new TimeoutTask(this, this.owner.getClock().currentTime(), timeout);
        ActivityController.getHandler(this.owner).postDelayed(this.timeoutTask, 2000);
    }
}
