/*
 * Binds a list of forecast rows into a RecyclerView, inflating one row layout per view holder and
 * filling its three text views and its icon. Glide fetches the icon from a URL built by
 * Utils.getImageUrl, showing a spinner while loading and the launcher icon on error.
 */
package com.jaltatia.vantage.avenger;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.jaltatia.vantage.avenger.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class AlexaWeatherForecastRecycleViewAdapter extends RecyclerView.Adapter<AlexaWeatherForecastRecycleViewAdapter.ViewHolder> {

    private ArrayList<AlexaWeatherForecastListItem> items;
    private Activity activity;

    /**
     * Caches the row's four views so findViewById runs once per created holder rather than on
     * every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView weatherImageIv;
        TextView dayTv;
        TextView highTemperatureTv;
        TextView lowTemperatureTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            dayTv = itemView.findViewById(R.id.dayTextTv);
            highTemperatureTv = itemView.findViewById(R.id.highTemperatureTextTv);
            lowTemperatureTv = itemView.findViewById(R.id.lowTemperatureTextTv);
            weatherImageIv = itemView.findViewById(R.id.weatherImageIv);
        }
    }

    /**
     * Keeps the given list itself, so later changes to it appear on screen only after the matching
     * notify call on the adapter.
     */
    public AlexaWeatherForecastRecycleViewAdapter(Activity activity, ArrayList<AlexaWeatherForecastListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves the attaching to the RecyclerView, which does it
        // itself.
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weather_template_forecast_row_item, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.dayTv.setText(items.get(position).getDay());
        holder.highTemperatureTv.setText(items.get(position).getHighTemperature());
        holder.lowTemperatureTv.setText(items.get(position).getLowTemperature());

        // A new animated spinner is made on each bind and serves only as Glide's placeholder until
        // the image arrives.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(activity);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .error(R.mipmap.ic_launcher_round);

        // Asks for the SMALL size, with the variant chosen by the activity's dark theme setting.
        // Glide ties the load to the activity's lifecycle and replaces any earlier load on the
        // same ImageView.
        Glide.with(activity).load(Utils.getImageUrl(items.get(position).getWeatherForecastIcon(), "SMALL", Utils.isDarkThemeEnabled(activity))).apply(options).into(holder.weatherImageIv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
