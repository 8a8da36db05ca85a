/*
 * Task entry on the Event timeline with a title, start and end times, an estimated time, status,
 * percent done, importance and a reference. The two date-range methods build the same localized
 * text from the start date, start time and end time, and one of them also returns a duration label
 * from the seconds between start and end. Both need startDate and endDate to be set beforehand,
 * because the constructor leaves them null.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import app.callback.RuntimeMarker;
import app.cyravia.parse.TimeFormatter;

import kotlin.Pair;

import java.util.Locale;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoUnit;

@RuntimeMarker
public class Task extends Event {
  private String                    title;
  private LocalDateTime             startDate;
  private LocalDateTime             endDate;
  private int                       estimatedTime;
  private int                       status;
  private int                       percentDone;
  private int                       importance;
  private String                    reference;

  public Task(LocalDateTime date,
              String name,
              String label,
              int duration,
              Spanned content,
              int status,
              int percentage,
              int click,
              String reference,
              int flag,
              int importance) {
    // Parameters map by position: name is the author, label the title, duration the estimated
    // time, click the id, flag the priority and percentage the percent done.
    this.author = name;
    this.date = date;
    this.title = label;
    this.content = content;
    this.id = click;
    this.priority = flag;
    this.reference = reference;
    this.estimatedTime = duration;
    this.status = status;
    this.percentDone = percentage;
    this.importance = importance;
  }

  public String getReference() { return reference; }
  public int getPercentDone() {
    return percentDone;
  }
  public int getImportance() {
    return importance;
  }
  public boolean isDone() {
    // Only status 1 counts as done.
    return this.status == 1;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public void setEstimatedTime(int time) {
    this.estimatedTime = time;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public void setEndDate(@Nullable LocalDateTime date) {
    this.endDate = date;
  }
  public void setStartDate(@Nullable LocalDateTime date) {
    this.startDate = date;
  }
  public void setReference(String ref) {
    this.reference = ref;
  }
  public void setPercentDone(int percent) {
    this.percentDone = percent;
  }
  public void setImportance(int importance) {
    this.importance = importance;
  }

  public String getTitle() {
    return this.title;
  }
  public int getEstimatedTime() {
    return estimatedTime;
  }
  public Pair<String, Spanned> getDateRangeWithDuration() {
    StringBuilder builder = new StringBuilder();

    // The text is the start date in medium style, " | ", the start time in short style, an arrow,
    // then the end time. The end date is not shown, so a range that crosses midnight shows only
    // the later clock time. Each formatter uses the device's default locale and zone.
    builder.append(startDate.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())))
            .append(" | ")
            .append(startDate.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                    .withLocale(Locale.getDefault())
                    .withZone(ZoneId.systemDefault())))
            .append(" \u279C ")
            .append(endDate.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                    .withLocale(Locale.getDefault())
                    .withZone(ZoneId.systemDefault())));

    // Whole seconds from start to end, narrowed to int; an end before the start gives a negative
    // count. Example: 09:00 to 10:30 gives 5400.
    int seconds = (int)startDate.until(endDate, ChronoUnit.SECONDS);
    String duration = TimeFormatter.formatShortDuration(seconds);

    // The first element is the range text. The second puts a non-breaking space before the
    // duration and wraps both in a span with fixed background and text colors, parsed in legacy
    // HTML mode.
    return new Pair<>(builder.toString(), HtmlCompat.fromHtml("<span style=\"background-color:#505255; color:#FFF3DC\">&nbsp;" + duration + " </span>", HtmlCompat.FROM_HTML_MODE_LEGACY));
  }
  public int getStatus() {
    return status;
  }

  /**
   * Null until setEndDate runs, because the constructor never sets it.
   */
  @Nullable
  public LocalDateTime getEndDate() {
    return endDate;
  }
  public String getDateRangeText() {
    StringBuilder builder = new StringBuilder();

    // Builds the same text as the first element of getDateRangeWithDuration; the escaped arrow
    // there and the literal arrow here are the same character.
    builder.append(startDate.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(Locale.getDefault())
                    .withZone(ZoneId.systemDefault())))
           .append(" | ")
           .append(startDate.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                                           .withLocale(Locale.getDefault())
                                           .withZone(ZoneId.systemDefault())))
           .append(" ➜ ")
           .append(endDate.toLocalTime().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                                         .withLocale(Locale.getDefault())
                                         .withZone(ZoneId.systemDefault())));

    return builder.toString();
  }

  @Nullable
  public LocalDateTime getStartDate() {
    return startDate;
  }
}
