/*
 * Lists game categories in a RecyclerView, each with a bundled icon and a name, and reports taps
 * to a single listener. The adapter owns its own list and fills it only through replaceCategories,
 * which copies in the given items and redraws every row. A tap logs a games_tap analytics event
 * with the category name and then passes the category's out URL to the listener. While no listener
 * is set, taps do nothing, and nothing is logged.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.Analytics;
import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.GamezopCategories;

import java.util.ArrayList;
import java.util.HashMap;

public class GamezopAdapter extends RecyclerView.Adapter<GamezopAdapter.GamezopViewHolder> {

    /**
     * The list starts empty, so no rows show until replaceCategories is called.
     */
    private ArrayList<GamezopCategories> categories = new ArrayList<>();
    private GamezopAdapter.OnCategoryClickListener listener;


    @NonNull
    @Override
    public GamezopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gamezop, parent, false);
        return new GamezopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GamezopViewHolder holder, int position) {
        GamezopCategories category = categories.get(position);
        // Any exception while binding, such as from loading the logo resource, is recorded to
        // Crashlytics instead of crashing the list.
        try {
            // getLogoResourceId gives a drawable resource id, which is loaded through the
            // application context.
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(CashBoss.getAppContext(), category.getLogoResourceId()));
            holder.nameText.setText(category.getName());
            holder.itemView.setOnClickListener(view -> handleCategoryClick(category, view));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    private void handleCategoryClick(GamezopCategories category, View view) {
        if (listener != null) {
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("category", category.getName());
            Analytics.logEvent("games_tap", properties);

            listener.onCategoryClick(category.getOutUrl());
        }
    }

    public void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public void replaceCategories(ArrayList<GamezopCategories> categories) {
        // clear and addAll work on the adapter's own list. Later changes to the caller's list are
        // therefore not seen until replaceCategories is called again.
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public static class GamezopViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameText;

        public GamezopViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.ivIcon);
            nameText = itemView.findViewById(R.id.tvName);

        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(String url);
    }
}
