/*
 * Shows an end-user agreement page in a full-screen dialog and reports acceptance to a listener
 * passed to newInstance. onCreateView binds the views and wires the OK button. It then builds a
 * page URL from the device locale, falls back to the English page when that asset is missing, and
 * loads the result into a WebView. Links tapped inside the page are sent out as view intents
 * rather than followed in place.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.mp.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class EulaFragment extends FullScreenDialogFragment
{
    private WebView webView;
    private CheckBox agreeCheckBox;
    private Button okButton;

    private String eulaUrl;

    private EulaAcceptListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int id = v.getId();

            if (id == R.id.btn_ok)
            {
                // Tapping OK with the box unticked does nothing, so the listener only ever
                // receives accepted as true.
                if (agreeCheckBox.isChecked() && listener != null)
                {
                    listener.onAccepted(EulaFragment.this, agreeCheckBox.isChecked());
                }
            }
        }
    };

    private void bindViews(View v)
    {
        agreeCheckBox = v.findViewById(R.id.cb_agree);
        okButton = v.findViewById(R.id.btn_ok);
        webView = v.findViewById(R.id.wv_eula);
    }

    // Returns the first URL if its asset file exists, otherwise the fallback URL
    private String resolveAssetUrl(URL[] urls)
    {
        URL firstURL = null;
        try
        {
            firstURL = urls[0];
            String url = firstURL.toString();

            url = url.substring(url.indexOf("android_asset/") + 14);

            String fileName = url.substring(url.lastIndexOf("/") + 1);
            String subDirPath = url.substring(0, url.length() - fileName.length() - 1);

            AssetManager assets = getResources().getAssets();
            String[] contents = assets.list(subDirPath);
            List<String> allFiles = Arrays.asList(contents);
            if (!allFiles.contains(fileName))
            {
                // The second URL is returned without checking whether its own file exists.
                return urls[1].toString();
            }
            return firstURL.toString();

        }
        catch (Exception e) {}
        // Any exception, such as an array with fewer than two entries or a failed listing, ends
        // here, and the empty string is what loadEula then loads.
        return "";
    }

    private String localeCode(Locale locale)
    {
        // A null locale gives "en". Any locale whose country is TW gives "zh_TW" whatever its
        // language. Others give only the language, e.g. "fr" for French in France.
        String localeCode = Locale.US.getLanguage();
        if (locale != null)
        {
            if (locale.getCountry().equals(Locale.TAIWAN.getCountry()))
            {
                localeCode = Locale.TAIWAN.toString();
            }
            else
            {
                localeCode = locale.getLanguage();
            }
        }
        return localeCode;
    }

    public static EulaFragment newInstance(EulaAcceptListener listener)
    {
        EulaFragment frag = new EulaFragment();
        frag.listener = listener;

        return frag;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void loadEula()
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                EulaFragment.this.startActivity(intent);
                // Returning true stops the WebView from following the link itself, so the
                // agreement page stays shown.
                return true;
            }
        });
        webView.loadUrl(eulaUrl);
    }

    private void setupListeners()
    {
        okButton.setOnClickListener(clickListener);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The listener is set only by newInstance; a copy restored by the system has none, so it
        // is closed and MainActivity.showEulaDialog shows a fresh one.
        if (listener == null)
        {
            dismissAllowingStateLoss();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.eula_dialog, container, false);

        bindViews(v);

        setupListeners();

        String locale = localeCode(getResources().getConfiguration().locale);
        try
        {
            // The candidates are the device-locale page, then the English page, e.g.
            // EULA/de/eula.html followed by EULA/en/eula.html.
            eulaUrl = resolveAssetUrl(new URL[]{new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", new Object[]{locale})), new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", new Object[]{localeCode(Locale.ENGLISH)}))});

            loadEula();
        }
        catch (MalformedURLException e)
        {
            // This is reached only if a formatted string is not a valid URL. eulaUrl then stays
            // null and loadEula is skipped.
            e.printStackTrace();
        }

        return v;
    }

    public static abstract interface EulaAcceptListener
    {
        /**
         * accepted carries the state of the agree box at the moment OK was tapped.
         */
        public abstract void onAccepted(DialogFragment dialog, boolean accepted);
    }
}
