// Stand-in for the measurement library's timeout task: when it runs, the controller's owner has a timeout pending
// and becomes active.
package unnamed;

public final class TimeoutTask implements Runnable {
    public final TimeoutController controller;
    public final long startTime;
    public final long timeout;

    public TimeoutTask(TimeoutController controller, long startTime, long timeout) {
        this.controller = controller;
        this.startTime = startTime;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        controller.owner.checkState();
        controller.owner.getStore().timeoutPending.set(true);
        controller.owner.setActive(true);
    }
}
