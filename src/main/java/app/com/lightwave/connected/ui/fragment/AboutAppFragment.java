/*
 * Builds the about screen: it inflates the layout, shows the build's version name in a text view
 * whose click goes to a ClickListenerDelegate with the tag "LogActivity", and picks the dealer
 * icon from the build flavour.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.ClickListenerDelegate;

public class AboutAppFragment extends SmartControlFragment {

    @Override
    public @Nullable View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_about_app, container, false);

        ((TextView) view.findViewById(R.id.app_version_text_view)).setText(BuildConfig.VERSION_NAME);
        // The version text and the click handler share one view, so the ClickListenerDelegate is
        // reached by tapping the version.
        view.findViewById(R.id.app_version_text_view).setOnClickListener(new ClickListenerDelegate(getActivity(), "LogActivity"));

        // Only the carlink and smartControl flavours change the icon; any other flavour keeps the
        // drawable the layout gives the view.
        ImageView dealerIcon = (ImageView) view.findViewById(R.id.dealer_icon);
        // The smartControl flavour shows connected_logo_black.
        if (BuildConfig.FLAVOR.equals("carlink"))
        {
            dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo_inverted));
        }
        else if (BuildConfig.FLAVOR.equals("smartControl"))
        {
            dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.connected_logo_black));
        }

        return view;
    }


}
