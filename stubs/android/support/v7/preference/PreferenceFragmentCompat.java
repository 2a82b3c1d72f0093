package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Stand-in for the support library's PreferenceFragmentCompat: a fragment that calls a() when it
 * is created, where a subclass adds its preferences, and shows them as a list.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Adds the subclass's preferences (onCreatePreferences in the original).
     */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>()));
        return list;
    }
}
