package gal.tic.gapp.elementos;

import app.callback.RuntimeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeMarker
public class SolutionTemplate {
  private final String                        title;
  private final int                           categoryId;
  private final int                           order;
  private final String                        body;
  private final String                        subject;
  private final int                           solutionTypeId;
  /**
   * Only notes and solutionTypeName can change after construction. solutionTypeName stays null unless
   * setSolutionTypeName runs or the searchable constructor fills it.
   */
  private String                              notes;
  private String                              solutionTypeName;

  public SolutionTemplate(String title, int categoryId, String body, String subject, int solutionTypeId, int order) {
    this.title = title;
    this.categoryId = categoryId;
    this.body = body;
    this.subject = subject;
    this.solutionTypeId = solutionTypeId;
    this.order = order;
  }

  public String getSubject() {
    return subject;
  }
  public int getCategoryId() {
    return categoryId;
  }
  public int getOrder() {
    return order;
  }
  public String getTitle() {
    return title;
  }
  public int getSolutionTypeId() {
    return solutionTypeId;
  }
  public String getSolutionTypeName() {
    return solutionTypeName;
  }

  public void setNotes(String notes) { this.notes = notes; }
  public void setSolutionTypeName(String name) { this.solutionTypeName = name; }

  @NotNull @Override
  public String toString() { return this.title; }

  /**
   * Name becomes the title and the numeric id becomes the order. The primary label becomes the
   * subject and the secondary label the body. The primary expand supplies the solution type id and name,
   * and the secondary expand the category id. Both expands must be non-null.
   */
  public SolutionTemplate(SearchableSolutionTemplate ref) {
    this.title = ref.getName();
    this.categoryId = ref.getSecondaryExpand().getId();
    this.body = ref.getSecondaryLabel();
    this.subject = ref.getPrimaryLabel();
    this.solutionTypeId = ref.getPrimaryExpand().getId();
    this.solutionTypeName = ref.getPrimaryExpand().getName();
    this.order = ref.getNumericId();
  }
}
