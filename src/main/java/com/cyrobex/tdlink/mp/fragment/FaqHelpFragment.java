/*
 * Shows a help dialog whose layout id comes from the arguments, fills the FAQ texts, then hides
 * every text and both images so only the background drawable of help_main, chosen by the device
 * language, stays visible. newInstance stores the layout id in the arguments and keeps the
 * listener in a field. onCreateView reads the id back, binds the views, wires the dismiss taps and
 * applies the content. Tapping help_root or help_main dismisses the dialog, and onPause then calls
 * onDismiss on the listener.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyrobex.tdlink.mp.R;

import java.util.Locale;

public class FaqHelpFragment extends HelpFragment {

    /**
     * Set only by newInstance, so it can be null; onPause checks before calling it.
     */
    private FaqHelpListener listener2;

    private ImageView topImage;
    private ImageView bottomImage;

    private RelativeLayout helpRoot2;
    private RelativeLayout helpMain;

    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private TextView availMeterText;
    private TextView deviceNameText;
    private TextView addButtonText;
    private TextView cancelButtonText;


    private View.OnClickListener clickListener2 = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private void bindViews(View view) {
        helpRoot2 = view.findViewById(R.id.help_root);
        helpMain = view.findViewById(R.id.help_main);
        step1Text = view.findViewById(R.id.textView_step1);
        step2Text = view.findViewById(R.id.textView_step2);
        step3Text = view.findViewById(R.id.textView_step3);
        availMeterText = view.findViewById(R.id.avail_meter);
        deviceNameText = view.findViewById(R.id.device_name);
        addButtonText = view.findViewById(R.id.button_add);
        cancelButtonText = view.findViewById(R.id.cancel_button);
        bottomImage = view.findViewById(R.id.iv_bottom);
        topImage = view.findViewById(R.id.iv_top);
    }

    private void setListeners() {

        helpRoot2.setOnClickListener(clickListener2);
        helpMain.setOnClickListener(clickListener2);
    }

    /**
     * The layout id goes into the arguments under HELP_LAYOUT_RES_ID, the key onCreateView reads
     * back; the listener is not part of the arguments and lives only on this instance.
     */
    public static FaqHelpFragment newInstance(FaqHelpListener listener, int layoutResId) {


        FaqHelpFragment dialogFragment = new FaqHelpFragment();
        Bundle args = new Bundle();
        args.putInt("HELP_LAYOUT_RES_ID", layoutResId);
        dialogFragment.setArguments(args);

        dialogFragment.listener2 = listener;

        return dialogFragment;
    }
    private void applyFaqContent() {
        step1Text.setText(getString(R.string.faq_tip_step1));
        step2Text.setText(getString(R.string.faq_tip_step2));
        step3Text.setText(getString(R.string.faq_tip_step3));
        availMeterText.setText(getString(R.string.setting_available_meter));
        // A literal name rather than a string resource, so it reads the same in every language.
        deviceNameText.setText("ACME BT DEVICE");
        addButtonText.setText(getString(R.string.add));
        cancelButtonText.setText(getString(R.string.cancel));

        // Everything set above is hidden with INVISIBLE, which keeps each view's space in the
        // layout, so the screen shows only the background image chosen below.
        bottomImage.setVisibility(View.INVISIBLE);
        topImage.setVisibility(View.INVISIBLE);

        step1Text.setVisibility(View.INVISIBLE);
        step2Text.setVisibility(View.INVISIBLE);
        step3Text.setVisibility(View.INVISIBLE);
        availMeterText.setVisibility(View.INVISIBLE);
        deviceNameText.setVisibility(View.INVISIBLE);
        addButtonText.setVisibility(View.INVISIBLE);
        cancelButtonText.setVisibility(View.INVISIBLE);

        // Only the language code is compared, so the region is ignored: de_AT and de_DE both get
        // pair_faq_de, any zh locale gets pair_faq_tw, and an unlisted language such as es falls
        // through to pair_faq.
        String language = Locale.getDefault().getLanguage();

        if (language.equals("zh")) {
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.pair_faq_tw));
        }
        else if(language.equals("nl")) {
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.faq_tip_nl));
        }
        else if(language.equals("de")) {
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.pair_faq_de));
        }
        else if(language.equals("fr")) {
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.faq_tip_fr));
        }
        else if(language.equals("it")) {
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.faq_tip_it));
        }
        else{
            helpMain.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.pair_faq));
        }

    }

    public interface FaqHelpListener {
        void onDismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only on dismissal, so the listener also hears onDismiss when
        // the dialog is merely paused, for example when the app goes to the background.
        if(listener2 != null)
            listener2.onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reads the id written by newInstance; that layout must contain every id bindViews looks
        // up, since the later steps use those views without null checks.
        layoutResId2 = getArguments().getInt("HELP_LAYOUT_RES_ID");
         View view2 = inflater.inflate(layoutResId2, container, false);
        bindViews(view2);
        setListeners();
        applyFaqContent();
        return view2;

    }
    private int layoutResId2;
}
