/*
 * Turns second counts and Durations into display text. Each method splits the total into hours,
 * minutes and, for formatSignedDuration, seconds by integer division; they differ only in padding,
 * separators and sign handling.
 */
package app.cyravia.parse;

import android.view.View;

import gal.tic.gapp.elementos.Task;

import org.threeten.bp.Duration;

public class TimeFormatter {

    public static String formatTaskDuration(Task task, View taskView) {
        StringBuilder formattedDuration = new StringBuilder();
        formattedDuration.append(" ");

        // Example: 5400 seconds gives " 1h 30min " and 1800 gives " 30min ", since both branches
        // print minutes and only the first adds hours.
        int estimatedHours = task.getEstimatedTime() / 3600;

        if (estimatedHours != 0) {
            formattedDuration.append(estimatedHours).append("h ");

            int scheduledMinutes = (task.getEstimatedTime() - (estimatedHours * 3600)) / 60;

            formattedDuration.append(scheduledMinutes).append("min ");
        } else {
            int scheduledMinutes = (task.getEstimatedTime() - (estimatedHours * 3600)) / 60;

            formattedDuration.append(scheduledMinutes).append("min ");
        }

        return formattedDuration.toString();
    }

    /**
     * Format time to display hours and minutes.
     *
     * @param seconds seconds to format.
     * @return formatted time.
     */
    public static String formatClock(int seconds) {
        StringBuilder formattedTime = new StringBuilder();

        int hours = seconds / 3600;

        // Hours below 10 get a leading zero, so 3725 seconds gives "01:02h".
        formattedTime.append(hours > 9 ? hours : "0" + hours).append(":");

        int minutes = (seconds - (hours * 3600)) / 60;

        formattedTime.append(minutes < 10 ? "0" + minutes : minutes).append("h");

        return formattedTime.toString();
    }

    public static String formatSignedDuration(Duration duration) {
        StringBuilder workedTimeText = new StringBuilder();

        int duration_sec = (int) duration.getSeconds();

        int hours = duration_sec / 3600;
        int minutes = (duration_sec - (hours * 3600)) / 60;
        // For a negative Duration all three parts come out negative, e.g. -3725 seconds gives -1,
        // -2 and -5.
        int seconds = duration_sec - ((hours * 3600) + (minutes * 60));

        // Negative durations get " + " and all others get " - ".
        workedTimeText.append(duration.isNegative() ? " + " : " - ");
        workedTimeText.append(hours <= 9 && hours >= -9 ? "0" + hours : hours).append("h : ");
        workedTimeText.append(minutes <= 9 && minutes >= -9 ? "0" + minutes : minutes).append("m : ");
        workedTimeText.append(seconds <= 9 && seconds >= -9 ? "0" + seconds : seconds).append("s");

        // The first three characters keep the sign text and every minus sign after them is
        // removed, so -3725 seconds gives " + 01h : 02m : 05s".
        return workedTimeText.substring(0, 3) + workedTimeText.substring(3).replaceAll("-", "");
    }

    public static String formatShortDuration(int time) {
        StringBuilder formattedTime = new StringBuilder();

        int hours = time / 3600;

        // Zero hours are left out, so 1800 gives " 30min" with a leading space and 3600 gives "1h
        // 0min".
        if (hours != 0) {
            formattedTime.append(hours).append("h");
        }

        int minutes = (time - (hours * 3600)) / 60;

        if (minutes != 0) {
            formattedTime.append(" ").append(minutes).append("min");
        } else {
            formattedTime.append(" 0min");
        }

        return formattedTime.toString();
    }
}
