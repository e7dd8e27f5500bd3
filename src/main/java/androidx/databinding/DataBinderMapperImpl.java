package androidx.databinding;

/**
 * What data binding's compiler generates for this app; DataBindingUtil creates it by name and it
 * holds the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.welletix.provider.DataBinderMapperImpl());
    }
}
