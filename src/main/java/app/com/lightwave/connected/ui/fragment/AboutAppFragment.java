package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.ClickListenerDelegate;

public class AboutAppFragment extends SmartControlFragment {

    @Override
    public @Nullable View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_about_app, container, false);

        // The version shown is this fixed literal, not read from the package, so it changes only
        // when this line is edited.
        String version = "2.10.18";
        ((TextView) view.findViewById(R.id.app_version_text_view)).setText(version);
        view.findViewById(R.id.app_version_text_view).setOnClickListener(new ClickListenerDelegate(getActivity(), "LogActivity"));

        ImageView dealerIcon = (ImageView) view.findViewById(R.id.dealer_icon);
        // Both sides of each check are literals, so this branch is never taken and the next always
        // is; the icon is always connected_logo_black.
        if ("smartControl".equals("carlink"))
        {
            dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.carlink_logo_inverted));
        }
        else if ("smartControl".equals("smartControl"))
        {
            dealerIcon.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.connected_logo_black));
        }

        return view;
    }


}
