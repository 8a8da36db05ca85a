// Plain stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler generates
// and no available artifact holds. Empty, as it is for an app that declares no binding adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
