/*
 * Attached file recorded as an Event, holding its title, file name, url, MIME type, comment and
 * size. The id, author and priority come from Event and its setters.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import app.callback.RuntimeMarker;
import app.gapp.AppUtils;

import org.threeten.bp.LocalDateTime;

@RuntimeMarker
public class Document extends Event {
  private String          url;
  private String          title;
  private String          fileName;
  private String          mimeType;
  private String          comment;
  private int             size;

  public Document(LocalDateTime date, String title) {
    // Only the date and title are passed in. The url is left null, size is 0, and author, content
    // and id keep their Event defaults.
    this.date = date;
    this.title = title;
    this.fileName = null;
    this.mimeType = null;
    this.comment = null;
    this.size = 0;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public void setUrl(String url) {
    this.url = url;
  }
  public void setSize(int size) {
    this.size = size;
  }
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }
  public void setComment(String comment) {
    this.comment = comment;
  }

  @Override
  public Spanned getContent() {
    // Overrides Event.getContent, so content set through setContent is never returned here.
    return HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_COMPACT);  /*This is empty*/
  }

  public String getFileName() {
    return this.fileName;
  }
  public String getTitle() {
    return this.title;
  }
  public String getUrl() {
    return this.url;
  }
  public int getSize() { return size; }
  /**
   * Passes the stored size, with true, to AppUtils.formatFileSize.
   */
  public String getFormattedSize() { return AppUtils.formatFileSize(size, true); }
  public String getMimeType() { return mimeType; }
  public String getComment() { return comment; }
}
