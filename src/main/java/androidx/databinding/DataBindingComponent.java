package androidx.databinding;

/**
 * What data binding's compiler generates for this app: the app declares no binding adapters, so
 * the component has no members.
 */
public interface DataBindingComponent {
}
