// Stands in for the DataBindingComponent interface that the data-binding compiler generates.
package androidx.databinding;

/** The SDK's layouts use no instance binding adapters, so the component has no getters. */
public interface DataBindingComponent {
}
