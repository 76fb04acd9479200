/*
 * Saves a player id through the activity and tags the save with one of four source labels, chosen
 * by the mode given at construction. Because it is a Runnable, the save happens only when the
 * holder runs it, not when the task is created.
 */
package app.webview;

import com.quavitia.app.MainActivity;

public final class StatusReportTask implements Runnable {

    // Selects which source the player id was taken from.
    public final int mode;
    public final MainActivity activity;
    public final String playerId;

    public StatusReportTask(MainActivity activity, String playerId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.playerId = playerId;
    }

    @Override
    public final void run() {
        String playerId = this.playerId;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.savePlayerId(playerId, "server_bind");
                return;
            case 1:
                activity.savePlayerId(playerId, "bridge");
                return;
            case 2:
                activity.savePlayerId(playerId, "request_url");
                return;
            // Any mode other than 0, 1 or 2, including negatives, falls through to here. For
            // example, mode 5 saves with "request_header".
            default:
                activity.savePlayerId(playerId, "request_header");
                return;
        }
    }
}
