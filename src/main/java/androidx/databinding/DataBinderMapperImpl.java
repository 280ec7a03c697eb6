package androidx.databinding;

/** The app's data-binder mapper, as the data-binding build step would generate it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new com.nordelia.viva.DataBinderMapperImpl());
    }
}
