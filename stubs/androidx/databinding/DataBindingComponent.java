// Stand-in for the data-binding runtime's DataBindingComponent (not served here): the app's
// bindings use no binding adapters of their own, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
