/*
 * Reports transfer progress to a PrintWriter from a background thread: callers add byte counts
 * with updateStatus and mark finished files with endFile, and run writes and clears those counters
 * every period milliseconds. All methods lock the thread object, so wait in run releases it for
 * updaters. setPrintWriter must come before start, or run returns at once.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.Logger;

import java.io.PrintWriter;

class KeepAliveThread extends Thread {

    private boolean _localStop = false;
    private PrintWriter out = null;
    private long period = 0;
    int files = 0;

    public KeepAliveThread(long period) {
        this.period = period;
    }

    public void setPrintWriter(PrintWriter out) {
        this.out = out;
    }

    public synchronized void stopThread() {
        _localStop = true;

        notifyAll();
        try {
            // join waits on this same monitor, releasing it so run can write its last status.
            join();

        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    @Override
    public synchronized void run() {
        if (out == null) {
            return;
        }

        if (period <= 0) {
            // no update we are leaving
            return;
        }

        try {
            while (!_localStop) {
                out.print(getStatus());
                out.flush();

                // wait for "period" milliseconds or until notified
                wait(period);
            }
        } catch (InterruptedException e) {

        } catch (Exception e) {
            Logger.log(e);
        }
        out.print(getStatus());
        out.flush();
    }

    long status;

    public synchronized void endFile() {
        // The byte count restarts per file, and bytes not yet written out are not reported.
        status = 0;
        files++;
        notifyAll();
    }


    public synchronized void updateStatus(int len) {
        status += len;
    }

    private synchronized String getStatus() {
        // status as decimal digit chars (least significant first), then one NUL char per finished file
        StringBuffer buffer = new StringBuffer();
        // Example: status 205 with files 2 gives char values 5, 0, 2, then 0, 0, then a newline.
        while (status != 0) {
            long t = status % 10;
            status /= 10;
            buffer.append((char) t);
        }

        for (int i = 0; i < files; ++i) {
            buffer.append((char) 0);
        }
        files = 0;

        buffer.append((char) '\n');

        return buffer.toString();
    }

}
