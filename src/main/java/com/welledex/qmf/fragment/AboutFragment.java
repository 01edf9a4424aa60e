package com.welledex.qmf.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.R;
import com.welledex.util.IOTool;

import java.io.IOException;
import java.io.InputStream;

public class AboutFragment extends AppFragment {
    private static final String TAG = "AboutFragment";

    private TextView appVersion;
    private TextView copyright;
    private ImageButton logo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_about, container, false);
        appVersion = v.findViewById(R.id.app_version);
        copyright = v.findViewById(R.id.copyright);
        logo = v.findViewById(R.id.logo);

        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getAppActivity().launchUri(Uri.parse("http://studio.example"));
            }
        });

        // The version string comes from App at each view creation.
        appVersion.setText("Version "+App.getVersion());
        InputStream copyrightIn = getResources().openRawResource(R.raw.copyright_text);
        try {
            String text = IOTool.readString(copyrightIn);
            copyright.setText(text);
        } catch(IOException e) {
            Log.e(TAG, "Unable to read copyright text", e);
        }

        return v;
    }

    /**
     * Title that the hosting screen shows in the action bar.
     */
    public String getActionBarTitle() {
        return "About";
    }
}
