/*
 * Callback interface whose implementer receives two separate no-argument notifications, one for
 * each fragment kind.
 */
package at.wana.schutzengel;

public interface FragmentDoesStuffListener {
    void mainFragmentResumed();
    void settingsFragmentResumed();
}
