package com.ibm.jvm.dump.sdff;

/**
 * Shows the progress of a long copy: the message, then a dot every tickInterval ticks.
 */
public class SDFFClock {
    private int tickInterval;
    private long ticks;

    public SDFFClock(String message, int tickInterval) {
        this.tickInterval = tickInterval;
        System.out.print(message);
        System.out.flush();
    }

    public void tick() {
        if (++ticks % tickInterval == 0) {
            System.out.print(".");
            System.out.flush();
        }
    }

    public void end() {
        System.out.println(" done");
    }
}
