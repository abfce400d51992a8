package androidx.databinding;

/**
 * The mapper DataBindingUtil creates at class load; it merges the app's mapper, which itself adds
 * the base adapters mapper as a dependency.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.pritelix.relens.DataBinderMapperImpl());
  }
}
