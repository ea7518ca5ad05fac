/*
 * Builds the view shown in place of an empty or failed list. createEmptyState wraps one click
 * listener into an options map and hands it to createEmptyStateFromMap. That method picks a
 * default image and strings by error code, lets map entries override them, and fills an
 * EmptyLayoutBuilder. The builder inflates one shared layout, and each setter finds its child
 * view, sets it and returns the builder, so the calls chain and end with getRootView. Text views
 * hide themselves when their text is empty, and action buttons hide when they have no listener.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.welrotro.cashboss.CashBoss;
import in.welrotro.cashboss.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating common empty states for lists
 */
public class EmptyStateViews {

    /**
     * Creates an empty state view
     */
    public static View createEmptyState(int errorCode, Context context, ViewGroup container, View.OnClickListener callback) {
        // The listener is stored under "primary_callback", the key createEmptyStateFromMap reads
        // for the first action. No image, texts or secondary action are set, so every other field
        // takes its per-code default.
        Map<String, Object> emptyStateMap = new HashMap<String, Object>();
        emptyStateMap.put("primary_callback", callback);
        return createEmptyStateFromMap(errorCode, context, container, emptyStateMap);
    }

    /**
     * Creates an empty state view with more customisation options
     */
    public static View createEmptyStateFromMap(int errorCode, Context context, ViewGroup container, Map<String, Object> map) {
        // With no context nothing can be inflated or looked up, so a bare View on the application
        // context is returned instead of null.
        if (context == null)
            return new View(CashBoss.getAppContext());
        // A null map behaves like an empty one: every lookup below gives null, and each field
        // falls back to its default.
        if (map == null)
            map = new HashMap<String, Object>();

        // Values are cast without checks, so an entry of the wrong type, such as a String under
        // "image", throws ClassCastException here.
        Integer anImage = (Integer) map.get("image");
        String aText = (String) map.get("text");

        //Additional Fields
        String aTitle = (String) map.get("title");
        String aPrimaryText = (String) map.get("primary_text");
        View.OnClickListener aPrimaryCallback = (View.OnClickListener) map.get("primary_callback");

        String aSecondaryText = (String) map.get("secondary_text");
        View.OnClickListener aSecondaryCallback = (View.OnClickListener) map.get("secondary_callback");


        // The layout is inflated here, before the error code is checked, so it is inflated even
        // for codes that end up returning null.
        EmptyLayoutBuilder emptyLayoutBuilder = new EmptyLayoutBuilder(context, container);

        switch (errorCode) {

            // Codes 1, 2, 5 and 3 each have a default primary button text, but the button shows
            // only when primary_callback is set. For example, createEmptyState(1, ctx, parent,
            // listener) shows the no-internet text on the button, and tapping it calls listener.
            case 1:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_no_internet)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_no_internet_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_no_internet_description))
                        .setPrimaryAction(aPrimaryText != null ? aPrimaryText : context.getResources().getString(R.string.ev_no_internet_primary), aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();

            case 2:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_server_down)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_server_down_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_server_down_description))
                        .setPrimaryAction(aPrimaryText != null ? aPrimaryText : context.getResources().getString(R.string.ev_server_down_primary), aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();

            case 5:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_no_internet)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_socket_timeout_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_socket_timeout_description))
                        .setPrimaryAction(aPrimaryText != null ? aPrimaryText : context.getResources().getString(R.string.ev_socket_timeout_primary), aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();

            // Codes 503, 999 and 4 have no default primary text, so a callback given without
            // primary_text gives a visible button with no text.
            case 503:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_server_down)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_service_unavailable_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_service_unavailable_description))
                        .setPrimaryAction(aPrimaryText, aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();

            case 999:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_no_coupons)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_no_competition_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_no_competition_description))
                        .setPrimaryAction(aPrimaryText, aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();


            // Code 6 ignores every action text and callback in the map, so both buttons are always
            // hidden; only image, title and text can be overridden.
            case 6:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_no_coupons)
                        .setTitle(aTitle != null ? aTitle : "No Invite Contacts")
                        .setDescription(aText != null ? aText : "Sorry, we couldn't find any contacts for you to Invite")
                        .setPrimaryAction(null, null)
                        .setSecondaryAction(null, null).getRootView();

            case 3:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_server_down)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_something_wrong_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_something_wrong_description))
                        .setPrimaryAction(aPrimaryText != null ? aPrimaryText : context.getResources().getString(R.string.ev_something_wrong_primary), aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();

            case 4:
                return emptyLayoutBuilder
                        .setImage(anImage != null ? anImage : R.drawable.ic_ev_no_coupons)
                        .setTitle(aTitle != null ? aTitle : context.getResources().getString(R.string.ev_nothing_here_title))
                        .setDescription(aText != null ? aText : context.getResources().getString(R.string.ev_nothing_here_description))
                        .setPrimaryAction(aPrimaryText, aPrimaryCallback)
                        .setSecondaryAction(aSecondaryText, aSecondaryCallback).getRootView();
        }
        // Any code not listed above returns null, so callers must handle a null view.
        return null;
    }


    /**
     * Wraps one inflated layout. Each setter looks up its child by id on every call, so setters
     * can be called in any order or repeated, and the last call wins.
     */
    public static class EmptyLayoutBuilder {

        private View rootView;

        public EmptyLayoutBuilder(Context context, ViewGroup container) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null container, the layout is attached to it and inflate returns the
            // container itself, so getRootView returns the parent. With a null container, it
            // returns the layout's own root view.
            rootView = inflater.inflate(R.layout.ev_default_layout, container);
        }

        public View getRootView() {
            return rootView;
        }


        public EmptyLayoutBuilder setDescription(String bodyText) {
            TextView bodyTextView = (TextView) rootView.findViewById(R.id.empty_list_text);
            bodyTextView.setText(bodyText);
            // TextUtils.isEmpty treats null and "" alike, so a missing description removes the
            // view from the layout rather than leaving a blank gap.
            bodyTextView.setVisibility(TextUtils.isEmpty(bodyText) ? View.GONE : View.VISIBLE);

            return this;
        }

        public EmptyLayoutBuilder setImage(int resId) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.empty_list_image);
            // The drawable is set as the background, not as the image source, so it is drawn to
            // fill the view's bounds.
            imageView.setBackgroundResource(resId);

            return this;
        }

        public EmptyLayoutBuilder setTitle(String titleText) {
            TextView titleTextView = (TextView) rootView.findViewById(R.id.empty_list_title);
            titleTextView.setText(titleText);
            titleTextView.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);

            return this;
        }


        public EmptyLayoutBuilder setPrimaryAction(String actionText, View.OnClickListener actionCallback) {
            TextView actionTextView = (TextView) rootView.findViewById(R.id.empty_list_action_text_1);
            actionTextView.setText(actionText);
            actionTextView.setOnClickListener(actionCallback);
            // Visibility follows the listener, not the text: text given with a null listener stays
            // hidden.
            actionTextView.setVisibility(actionCallback != null ? View.VISIBLE : View.GONE);

            return this;
        }

        public EmptyLayoutBuilder setSecondaryAction(String actionText, View.OnClickListener actionCallback) {
            TextView actionTextView = (TextView) rootView.findViewById(R.id.empty_list_action_text_2);
            actionTextView.setText(actionText);
            actionTextView.setOnClickListener(actionCallback);
            // Same rule as the primary action: the button is gone unless a listener is given.
            actionTextView.setVisibility(actionCallback != null ? View.VISIBLE : View.GONE);

            return this;
        }

    }

}
