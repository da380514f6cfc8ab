/*
 * Preference screen fragment whose onCreatePreferences adds nothing, so it shows an empty list;
 * being final, the method cannot be overridden.
 */
package id.norlavan.lagubalioffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}
}
