/*
 * Shows the help hub layout and forwards a tap on its app-help row to the host, which must be a
 * HelpHubActivity for the cast in the click handler to succeed.
 */
package app.com.lightwave.connected.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.HelpHubActivity;

public class HelpHubFragment extends SmartControlFragment{

    public HelpHubFragment () {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_hub, container, false);

        TableRow appHelpRow = (TableRow) rootView.findViewById(R.id.app_help_row);
        appHelpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HelpHubActivity) getSmartControlActivity()).openAppHelp();
            }
        });

        return rootView;
    }
}
