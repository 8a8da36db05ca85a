/*
 * Answers the data-binding framework's lookups from fixed tables: both getDataBinder overloads
 * return null, getLayoutId returns 0 for every tag, and only id 0 has a name. collectDependencies
 * gives the framework one more mapper to consult, from the base adapters library.
 */
package gal.tic.gapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Created with no entries, so get returns 0 for every layoutId and the tag checks below never
   * throw.
   */
  private static final SparseIntArray EMPTY_TAG_KEYS = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper is the only dependency returned.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int layoutId) {
    // Only id 0 maps to "_all"; the SparseArray returns null for any other id.
    return ViewNames.VIEW_NAMES.get(layoutId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    if (EMPTY_TAG_KEYS.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if (views == null || views.length == 0) {
      return null;
    }
    if (EMPTY_TAG_KEYS.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // LAYOUT_IDS holds no entries, so every non-null tag also yields 0.
    Integer tmpVal = LayoutIds.LAYOUT_IDS.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  public static class ViewNames {
      public static final SparseArray<String> VIEW_NAMES = new SparseArray<String>(1);

      static {
        VIEW_NAMES.put(0, "_all");
      }

    private ViewNames() {
    }
  }

  public static class LayoutIds {
      public static final HashMap<String, Integer> LAYOUT_IDS = new HashMap<String, Integer>(0);

    private LayoutIds() {
    }
  }
}
