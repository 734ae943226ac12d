/*
 * Lists nearby POIs, each row showing a localized name and address and a map button that reports
 * the chosen POI to an optional listener. The adapter starts with an empty list, so it shows no
 * rows until setPois replaces the list and redraws every row.
 */
package com.galvetro.moko;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.yoho.R;

import java.util.ArrayList;
import java.util.List;

public class NearbyAmenityAdapter extends RecyclerView.Adapter<NearbyAmenityAdapter.NearbyAmenityViewHolder> {

  private List<Poi> pois;
  private Context context;
  private OnPoiSelectedListener listener;
  private String mapLabel;

  public interface OnPoiSelectedListener {
    void onPoiSelected(Poi poi);
  }

  public class NearbyAmenityViewHolder extends RecyclerView.ViewHolder {
    TextView nameText;
    TextView addressText;
    Button showOnMapButton;

    public NearbyAmenityViewHolder(View view) {
      super(view);
      nameText = view.findViewById(R.id.txtPoiName);
      addressText = view.findViewById(R.id.txtPoiAddress);
      showOnMapButton = view.findViewById(R.id.btnShowPoiOnMap);
    }
  }

  public NearbyAmenityAdapter(Context context, OnPoiSelectedListener listener) {
    this.context = context;
    this.pois = new ArrayList<>();
    this.listener = listener;
    // The button label is resolved once here and reused for every row. Rows therefore keep the
    // label of the locale in effect when the adapter was built.
    Resources resources = LocaleHelper.getResources(context);
    this.mapLabel = resources.getString(R.string.map);
  }

  @Override
  public void onBindViewHolder(NearbyAmenityViewHolder viewHolder, int position) {
    Poi poi = this.pois.get(position);
    viewHolder.nameText.setText(LocaleHelper.getName(this.context, poi.getName()));
    viewHolder.addressText.setText(LocaleHelper.getName(this.context, poi.getDisplayAddress()));
    viewHolder.showOnMapButton.setText(this.mapLabel);
    // Without a listener the button does nothing.
    viewHolder.showOnMapButton.setOnClickListener((view) -> {
      if (listener != null) {
        listener.onPoiSelected(poi);
      }
    });
  }


  @Override
  public NearbyAmenityViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_nearby_amenity, viewGroup, false);

    return new NearbyAmenityViewHolder(view);
  }


  @Override
  public int getItemCount() {
    return this.pois.size();
  }

  /**
   * Keeps the caller's list as given and redraws all rows. Later changes to that list show only
   * after another notification.
   */
  public void setPois(List<Poi> pois) {
    this.pois = pois;
    notifyDataSetChanged();
  }
}
