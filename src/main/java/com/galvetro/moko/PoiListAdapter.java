/*
 * Lists the POIs of one category inside a CategoryAdapter row, each with its localized name and
 * address. CategoryAdapter creates a new instance for each bound row, passing that group's POIs
 * and the search fragment's click listener. Tapping a row hands its POI to the listener when one
 * is set.
 */
package com.galvetro.moko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;

import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter<PoiListAdapter.PoiViewHolder> {
  private List<Poi> pois;
  private TabSearchFragment.SearchResultClickListener listener;
  private Context context;

  public class PoiViewHolder extends RecyclerView.ViewHolder {
    TextView nameText;
    TextView addressText;

    public PoiViewHolder(View view) {
      super(view);
      nameText = view.findViewById(R.id.poi_name);
      addressText = view.findViewById(R.id.poi_address);

      view.setTag(this);
    }
  }

  public PoiListAdapter(Context context, List<Poi> pois, TabSearchFragment.SearchResultClickListener listener) {
    this.context = context;
    // The list is used as given, not copied; it belongs to the CategoryGroup it came from.
    this.pois = pois;
    this.listener = listener;
  }

  @Override
  public PoiViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_result, viewGroup, false);

    return new PoiViewHolder(view);
  }

  @Override
  public void onBindViewHolder(PoiViewHolder viewHolder, int position) {

    Poi poi = this.pois.get(position);

    viewHolder.nameText.setText(LocaleHelper.getName(this.context, poi.getName()));
    viewHolder.addressText.setText(LocaleHelper.getName(this.context, poi.getDisplayAddress()));
    // The whole row is the tap target, and the tap reports this row's POI.
    viewHolder.itemView.setOnClickListener(view -> {
      if (this.listener != null) {
        this.listener.onResultClicked(poi);
      }
    });
  }


  @Override
  public int getItemCount()
  {
    return this.pois.size();
  }
}
