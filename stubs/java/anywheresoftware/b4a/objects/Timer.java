// Stand-in for the IDE runtime's Timer: queues <eventName>_tick on the message loop every interval while it is enabled.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import java.util.TimerTask;

public class Timer {
    private BA ba;
    private String eventName;
    private long interval;
    private java.util.Timer timer;

    public void Initialize(BA ba, String eventName, long interval) {
        this.ba = ba;
        this.eventName = eventName;
        this.interval = interval;
    }

    public void setEnabled(boolean enabled) {
        if (timer != null)
            timer.cancel();
        timer = null;
        if (enabled) {
            timer = new java.util.Timer(true);
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    BA.loop.add(() -> ba.raiseEvent(Timer.this, eventName + "_tick"));
                }
            }, interval, interval);
        }
    }
}
