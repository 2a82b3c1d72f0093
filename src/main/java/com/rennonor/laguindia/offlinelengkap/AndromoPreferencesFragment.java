/*
 * Subclasses PreferenceFragmentCompat and overrides its method a with an empty body.
 */
package com.rennonor.laguindia.offlinelengkap;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
