/*
 * Shows the app's log file and lets the user email its text or delete the file. onCreate builds
 * the file path under the external cache directory from the folder and file names held by
 * ConnectedLogs, then reads the whole file into logText once. onCreateView shows that text and
 * wires both buttons through one shared listener. Sending passes logText to an email intent;
 * resetting deletes logFile and replaces the shown text with a placeholder string.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.utils.ConnectedLogs;
import app.com.lightwave.connected.utils.SnackBarFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogFragment extends SmartControlFragment {

    private TextView logsTextView;
    private EditText recipientEmailEditText;
    private StringBuilder logText;
    private File logFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logFile = new File(getActivity().getExternalCacheDir() + "/" + ConnectedLogs.getInstance().getFolderName() + "/" + ConnectedLogs.getInstance().getFileName());
        // Read here rather than in onCreateView, so the file is loaded once per fragment instance
        // and the same text is reused each time the view is rebuilt.
        logText = readLogFile(logFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);

        logsTextView = (TextView) rootView.findViewById(R.id.logs_text_view);
        recipientEmailEditText = (EditText) rootView.findViewById(R.id.recipient_email_edit_text);

        Button sendButton = (Button) rootView.findViewById(R.id.send_to_recipient_button);
        Button resetButton = (Button) rootView.findViewById(R.id.reset_log_file_button);

        logsTextView.setText(logText.toString());

        addOnClickListener(sendButton);
        addOnClickListener(resetButton);

        return rootView;
    }

    /**
     * The listener decides by the button's id; a view with any other id gets a listener that does
     * nothing.
     */
    public void addOnClickListener(final View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (button.getId() == R.id.send_to_recipient_button) {
                    emailLogs(recipientEmailEditText.getText().toString());
                } else if (button.getId() == R.id.reset_log_file_button) {
                    resetLogFile();
                }
            }
        });
    }


    /**
     * The recipient is whatever was typed, and the body is the text read in onCreate; the system
     * chooses the app that handles the send intent.
     */
    private void emailLogs(String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Connected logs");
        intent.putExtra(Intent.EXTRA_TEXT, logText.toString());
        startActivity(intent);
    }

    private void resetLogFile() {
        // Nothing on screen changes when delete returns false, for example when the file is
        // already gone.
        if (logFile != null && logFile.delete()) {
            logsTextView.setText(getResources().getString(R.string.no_logs));
            SnackBarFactory.getInstance().createSnackbar(getView(), "Log file has been deleted.", Color.GREEN, Color.WHITE).show();
        }
    }

    /**
     * Each line is appended with "\n", so a two-line file gives "a\nb\n". Any IOException,
     * including a missing file, is printed and the text read so far is returned, possibly empty.
     */
    private StringBuilder readLogFile(File logFile) {
        StringBuilder logBuilder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = br.readLine()) != null) {
                logBuilder.append(line);
                logBuilder.append("\n");
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return logBuilder;
    }

}
