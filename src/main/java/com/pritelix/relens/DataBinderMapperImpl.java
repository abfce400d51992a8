/*
 * Maps a layout resource id plus a root view's tag to a binding object for the one layout it
 * knows, fragment_change_age. It also answers the reverse lookups, from tag to layout id and from
 * variable id to name. A resource id is first turned into a small local constant, and that
 * constant picks the switch case. Unknown layouts give null or zero rather than an error.
 * collectDependencies returns the base adapters mapper as its one dependency.
 */
package com.pritelix.relens;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pritelix.relens.databinding.FragmentChangeAgeBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTCHANGEAGE = 1;

  /**
   * Resource ids not put here read back as 0 from SparseIntArray.get, which is why both
   * getDataBinder methods test for a value above zero.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_change_age, LAYOUT_FRAGMENTCHANGEAGE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCHANGEAGE: {
          // The tag must match this exact string. Any other tag on a known layout throws
          // IllegalArgumentException instead of returning null, so a mismatch fails loudly.
          if ("layout/fragment_change_age_0".equals(tag)) {
            return new FragmentChangeAgeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_change_age is invalid. Received: " + tag);
        }
      }
    }
    // Any layout id absent from the lookup gives null here without touching the view.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if (views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Checks only the first view's tag: a missing tag throws, and otherwise the method returns
    // null whether or not the layout is known.
    if(localizedLayoutId > 0) {
      // use first element for tag check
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
    // The key is the full tag string, such as layout/fragment_change_age_0; a missing key yields
    // 0, the same as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 (_all) is registered, so any other id returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/fragment_change_age_0", R.layout.fragment_change_age);
    }
  }

}
