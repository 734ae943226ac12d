/*
 * Lets the user pick an origin and a destination POI by typing into two fields, each with its own
 * result list, and passes the choice to the hosting activity. Typing in a field clears that
 * field's chosen POI unless the code itself set the text (tapping a result, swapping, or a preset
 * destination), which first sets a one-shot ignore flag. The text then filters the full POI list
 * through PoiFilter into that field's adapter, and focusing a field shows its list and hides the
 * other. onAttach requires the host to implement NavigationListener. The start button calls it
 * with a destination alone or with both POIs.
 */
package com.galvetro.moko;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationFragment extends Fragment {
    /**
     * These view fields are filled by NavigationFragment_ViewBinding when onCreateView calls
     * ButterKnife.bind.
     */
    EditText editNavOrigin;
    EditText editNavDestination;
    ImageButton imgSwapOriginDestination;
    Button btnStartNavigation;
    Toolbar toolbarHeader;
    RecyclerView viewSearchResultForOrigin;
    RecyclerView viewSearchResultForDestination;
    private NavigationListener listener;
    private DataApi dataApi = null;
    /**
     * Sorted, unmodifiable list loaded in onCreateView; both adapters and both filters read it, so
     * it must be set before any adapter is built.
     */
    private List<Poi> pois;

    /**
     * Null means nothing is chosen for that field; a null origin with a set destination makes the
     * start button call onNavigateToDestination.
     */
    private Poi originPoi = null;
    private Poi destinationPoi = null;
    /**
     * Set true just before the code calls setText, so the next afterTextChanged keeps the chosen
     * POI; that callback resets the flag to false, so it covers one text change only.
     */
    private boolean ignoreOriginReset = false;
    private boolean ignoreDestinationReset = false;

    /**
     * Filters the shared POI list by a query and hands the matches to the adapter it was made for;
     * Filter runs performFiltering on a worker thread and publishResults on the main thread.
     */
    public class PoiFilter extends Filter {
        PoiAdapter adapter;

        public PoiFilter(PoiAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Matches against the full pois list, not the adapter's current items, so deleting
            // characters widens the results again.
            final ArrayList<Poi> result = PoiSearchMatcher.filterPois(charSequence, pois);

            final FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            filterResults.count = result.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // When values is null, the adapter keeps its current list.
            if ((filterResults != null) && (filterResults.values != null)) {
                adapter.setItems((List<Poi>) filterResults.values);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * One instance serves each field; isOrigin decides which POI field, ignore flag and text field
     * a tapped row writes to.
     */
    private class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiViewHolder> implements Filterable {
        private List<Poi> items;
        private boolean isOrigin;
        // One filter per list, so each new text replaces the search still queued.
        private final Filter filter = new PoiFilter(this);

        class PoiViewHolder extends RecyclerView.ViewHolder {
            public TextView poiName;
            public TextView poiAddress;
            public View header;

            /**
             * Provide a reference to the views for each data item.
             * Complex data items may need more than one view per item, and
             * you provide access to all the views for a data item in a view holder.
             */
            public PoiViewHolder(View v) {
                super(v);

                poiName = v.findViewById(R.id.poi_name);
                poiAddress = v.findViewById(R.id.poi_address);
                header = v.findViewById(R.id.layoutHeader);

                // The header part of search_result_item is hidden on every row in this list.
                header.setVisibility(View.GONE);
            }
        }

        public PoiAdapter(boolean isOrigin) {
            super();

            this.isOrigin = isOrigin;
            // Starts as a copy of the full list, so an empty field shows every POI; this reads
            // pois, which onCreateView sets before creating the adapters.
            items = new ArrayList<>(pois);
        }

        /**
         * Replaces the list reference only; the caller must call notifyDataSetChanged, as
         * publishResults does.
         */
        public void setItems(List<Poi> items) {
            this.items = items;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public void onBindViewHolder(PoiViewHolder holder, int position) {
            Poi poi = items.get(position);
            // The localized name is computed once and used both for the row text and for the field
            // text when the row is tapped.
            final String name = LocaleHelper.getName(getContext(), poi.getName());
            holder.poiName.setText(name);
            holder.poiAddress.setText(LocaleHelper.getName(getContext(), poi.getDisplayAddress()));

            // The flag is set before setText so the resulting afterTextChanged keeps this POI;
            // that same call also filters the list down to entries matching the full name.
            holder.itemView.setOnClickListener(v -> {
                if (isOrigin) {
                    originPoi = poi;
                    ignoreOriginReset = true;
                    editNavOrigin.setText(name);
                } else {
                    destinationPoi = poi;
                    ignoreDestinationReset = true;
                    editNavDestination.setText(name);
                }
            });
        }

        @Override
        public PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_item, parent, false);

            return new PoiViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    /**
     * Contract the hosting activity must implement; onAttach rejects any other host.
     */
    public interface NavigationListener {
        void onStartNavigation(Poi origin, Poi destination);

        void onNavigateToDestination(Poi destination);

        /**
         * The boolean result is not used by this fragment.
         */
        boolean onNavigateUp();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws a RuntimeException at attach time if the host does not implement the listener, so
        // later calls never hit a missing listener.
        if (context instanceof NavigationListener) {
            listener = (NavigationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across activity recreation, but onCreateView still resets
        // the chosen POIs and flags whenever its view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    @SuppressLint("CheckResult")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        // Must come before any listener setup below, which uses the bound view fields.
        ButterKnife.bind(this, view);

        dataApi = SDK.getInstance().getDataApi();

        final Resources resources = LocaleHelper.getResources(getContext());

        // A new view starts with no choices, so a retained instance does not carry old POIs into
        // fresh empty fields.
        originPoi = null;
        destinationPoi = null;
        ignoreOriginReset = false;
        ignoreDestinationReset = false;

        btnStartNavigation.setText(resources.getString(R.string.navigate_start));
        toolbarHeader.setNavigationOnClickListener((v) -> listener.onNavigateUp());
        btnStartNavigation.setOnClickListener((v) -> {
            // With no destination, the button does nothing, whether or not an origin is set.
            if ((originPoi == null) && (destinationPoi != null)) {
                listener.onNavigateToDestination(destinationPoi);
            } else if ((originPoi != null) && (destinationPoi != null)) {
                listener.onStartNavigation(originPoi, destinationPoi);
            }
        });

        // Swaps the POIs and the texts together. Both flags are set because each setText fires a
        // watcher that would otherwise clear the POI just swapped in. For example, origin A and
        // destination B become origin B and destination A, with both still chosen.
        imgSwapOriginDestination.setOnClickListener((v) -> {
            Poi temp = originPoi;
            originPoi = destinationPoi;
            destinationPoi = temp;
            ignoreOriginReset = true;
            ignoreDestinationReset = true;

            String destinationText = editNavDestination.getText().toString();
            editNavDestination.setText(editNavOrigin.getText());
            editNavOrigin.setText(destinationText);
        });

        editNavOrigin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing by the user after choosing a POI finds the flag false, so the chosen POI
                // is cleared until a row is tapped again.
                if (ignoreOriginReset) {
                    ignoreOriginReset = false;
                } else {
                    originPoi = null;
                }

                // Reports only queries with at least two non-space characters; for example " a "
                // trims to length 1 and is skipped, while "ab" is reported. The untrimmed text is
                // what gets sent.
                if (s.toString().trim().length() >= 2) {
                    dataApi.reportSearchPoiEvent(s.toString());
                }

                ((PoiAdapter) viewSearchResultForOrigin.getAdapter()).getFilter().filter(s);
            }
        });

        editNavDestination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same one-shot rule as the origin watcher, applied to the destination POI and its
                // flag.
                if (ignoreDestinationReset) {
                    ignoreDestinationReset = false;
                } else {
                    destinationPoi = null;
                }

                if (s.toString().trim().length() >= 2) {
                    dataApi.reportSearchPoiEvent(s.toString());
                }

                ((PoiAdapter) viewSearchResultForDestination.getAdapter()).getFilter().filter(s);
            }
        });

        pois = dataApi.getPois();
        Map<String, String> poisShort = new HashMap<>();
        for (Poi p : pois) {
            poisShort.put(p.getCode(), LocaleHelper.getName(getContext(), p.getName()));
        }

        // Sorted once with PoiComparator here, so both lists start in that order.
        Collections.sort(pois, new PoiComparator());
        // Wrapped as unmodifiable because both adapters and filters share this one list.
        pois = Collections.unmodifiableList(pois);

        // Adapters are built only now because their constructor copies pois.
        PoiAdapter originAdapter = new PoiAdapter(true);
        viewSearchResultForOrigin.setLayoutManager(new LinearLayoutManager(getContext()));
        viewSearchResultForOrigin.setAdapter(originAdapter);
        viewSearchResultForOrigin.setHasFixedSize(true);

        PoiAdapter destinationAdapter = new PoiAdapter(false);
        viewSearchResultForDestination.setLayoutManager(new LinearLayoutManager(getContext()));
        viewSearchResultForDestination.setAdapter(destinationAdapter);
        viewSearchResultForDestination.setHasFixedSize(true);

        // An optional "destinationPoiCode" argument presets the destination. The flag is set first
        // so the setText below does not clear the POI it just set.
        Bundle args = this.getArguments();
        if (args != null) {
            String code = args.getString("destinationPoiCode");
            if (code != null) {
                destinationPoi = dataApi.getPoiByCode(code);
                ignoreDestinationReset = true;
                editNavDestination.setText(LocaleHelper.getName(getContext(), destinationPoi.getName()));
            }
        }

        // Only gaining focus switches the visible list; losing focus leaves both lists as they
        // are.
        editNavOrigin.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                viewSearchResultForOrigin.setVisibility(View.VISIBLE);
                viewSearchResultForDestination.setVisibility(View.GONE);
            }
        });
        editNavDestination.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                viewSearchResultForOrigin.setVisibility(View.GONE);
                viewSearchResultForDestination.setVisibility(View.VISIBLE);
            }
        });
        this.editNavOrigin.setHint(resources.getText(R.string.nav_my_current_location));
        this.editNavDestination.setHint(resources.getText(R.string.nav_choose_destination));
        this.toolbarHeader.setTitle(resources.getText(R.string.nav_toolbar_title));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, after which the listener lambdas must not run.
        listener = null;

        // Hides the soft keyboard if some view in the activity still has focus when the fragment
        // leaves.
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            in.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // post delays this until the view's message queue runs it, so the destination field can
        // take focus and the keyboard opens on resume.
        editNavDestination.post(() -> {
            editNavDestination.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editNavDestination, 0);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
