package androidx.databinding;

/**
 * Normally generated per app with one getter per class that holds instance binding adapters. The
 * app has none, so the interface is empty; the runtime classes refer to it by this name.
 */
public interface DataBindingComponent {
}
