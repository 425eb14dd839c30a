/*
 * Shows the bundled licence agreement page in a WebView inside a full-screen dialog. onCreateView
 * inflates the layout and binds views, then listeners. It then builds a localized asset URL from
 * the device locale plus an English fallback, keeps whichever one the assets hold in the url
 * field, and loads it. The OK and back buttons, the title text and the hardware back or menu keys
 * all dismiss the dialog, and links followed inside the page go to an external viewer instead.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.mp.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class EulaDialog extends FullScreenDialogFragment {

    /**
     * Any of the three clickable ids closes the dialog; clicks from other views are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedId = v.getId();
            if (clickedId == R.id.btn_back || clickedId == R.id.btn_ok || clickedId == R.id.title_welcome) {
                dismiss();
            }
        }
    };
    private Button okButton;
    private WebView eulaWebView;
    private ImageButton backButton;
    private TextView titleText;
    private String url;


    private void bindViews(View view) {
        CheckBox cb = view.findViewById(R.id.cb_agree);
        okButton = view.findViewById(R.id.btn_ok);
        eulaWebView = view.findViewById(R.id.wv_eula);
        backButton = view.findViewById(R.id.btn_back);
        titleText = view.findViewById(R.id.title_welcome);
    }


    // Uses the localized EULA if it exists in the assets, otherwise the fallback one
    private String resolveEulaUrl(URL[] urls) {
        try {
            String eulaUrl = urls[0].toString();
            String innerUrl = eulaUrl.substring(eulaUrl.indexOf("android_asset/") + "android_asset/".length());
            String htmlString = innerUrl.substring(innerUrl.lastIndexOf("/") + 1);
            String localizedPath = innerUrl.substring(0, innerUrl.length() - htmlString.length() - 1);
            String[] eulas = getResources().getAssets().list(localizedPath);

            // The fallback is returned without checking that it exists in the assets.
            return Arrays.asList(eulas).contains(htmlString) ? eulaUrl : urls[1].toString();
        } catch (Exception e) {
            // Any failure, such as an I/O error while listing the assets, yields an empty URL
            // string.
            return "";
        }
    }

    /**
     * Any locale whose country is TW, whatever its language, maps to zh_TW; any other maps to its
     * bare language code, so fr_CA gives fr; null gives en.
     */
    private String resolveLanguage(Locale locale) {
        String language = Locale.US.getLanguage();
        if (locale != null) {
            language = locale.getCountry().equals(Locale.TAIWAN.getCountry()) ? Locale.TAIWAN.toString() : locale.getLanguage();
        }
        return language;
    }

    public interface EulaCallback {

    }

    public static EulaDialog newInstance(EulaCallback eulaCallback) {
        EulaDialog dialog = new EulaDialog();
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadEula() {
        eulaWebView.getSettings().setJavaScriptEnabled(true);
        // Navigations started by the page go to an ACTION_VIEW intent; returning true keeps the
        // WebView from loading them itself.
        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }
        });
        eulaWebView.loadUrl(url);
    }

    private void bindListeners() {
        okButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);


        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and menu keys close the dialog and are consumed; other keys return false so
                // default handling continues.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.eula_dialog_register, container, false);

        // Views must be bound first, since bindListeners dereferences the button and title fields.
        bindViews(view);
        bindListeners();


        Locale locale = getResources().getConfiguration().locale;
        String language = resolveLanguage(locale);
        URL localizedEula;
        URL fallbackEula;
        try {

            localizedEula = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", language));
            // Locale.ENGLISH has no country, so the fallback always resolves to the EULA/en
            // folder.
            language = resolveLanguage(Locale.ENGLISH);
            fallbackEula = new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", language));

            url = resolveEulaUrl(new URL[]{localizedEula, fallbackEula});
            loadEula();

        } catch (MalformedURLException e) {
            // If a URL cannot be built, url stays null and loadEula is not reached.
            e.printStackTrace();
        }


        return view;
    }
}
