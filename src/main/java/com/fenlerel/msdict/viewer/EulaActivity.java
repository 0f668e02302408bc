/*
 * Shows the license agreement with an accept checkbox and button, and after acceptance starts the
 * app and forwards to an activity chosen from the incoming intent's action, then finishes itself.
 * Acceptance is an int flag in this activity's private preferences; if it is already set when the
 * activity is created, the screen goes straight to the spinner and launch. The redeem-dialog and
 * registration callbacks either launch the same way or show the redeem dialog, and a dismissed
 * dialog without an accepted code closes the screen. onResume picks the publisher image or hides
 * the "by" row, and shows the light or dark license text to match the theme.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.startup.AppStarter;
import com.fenlerel.msdict.license.RedeemDialog;
import com.fenlerel.msdict.license.RegistrationRequest;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dialogs.ProVersionCheck;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;

public class EulaActivity extends ThemeActivity implements
        RedeemDialog.DismissListener, RegistrationRequest.ActivityProvider, TrialManager.Listener {

    private RelativeLayout eulaLayout;
    private ImageView publisherImage;
    private TextView dictNameView;
    private RelativeLayout byLayout;
    private TextView eulaText;
    private TextView eulaDarkText;
    private CheckBox acceptCheckBox;
    private Button acceptButton;

    private ProgressDialog progressDialog;

    /**
     * Returns 0 until the accept button has stored 1, because 0 is also the default when the key
     * was never written.
     */
    private int readEulaFlag() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getInt("eula", 0);
    }

    /**
     * Maps the action in two steps, first to an index and then to a target class; for example
     * "CAM" gives 2, which gives OcrCaptureActivity. A null or unlisted action keeps MainActivity.
     */
    private Intent createLaunchIntent() {
        Class<?> cls = com.fenlerel.msdict.viewer.MainActivity.class;
        Intent launchIntent = null;
        final String action = getIntent().getAction();
        if (action != null) {
            // -1 matches no case in the second switch, so an unlisted action leaves cls unchanged.
            int i = -1;
            switch (action) {
                case "DICT":
                    i = 0;
                    break;
                case "WIDGET":
                    i = 1;
                    break;
                case "CAM":
                    i = 2;
                    break;
                case "MIC":
                    i = 3;
                    break;
                case "ACTION_LOCATE":
                    i = 4;
                    break;
                case "android.intent.action.VIEW":
                    i = 5;
                    break;
                case "com.fenlerel.msdict.intent.action.LOCATE":
                    i = 6;
                    break;
                default:
                    break;
            }
            switch (i) {
                case 0:
                    cls = com.fenlerel.msdict.viewer.MainActivity.class;
                    break;
                case 1:
                    cls = com.fenlerel.msdict.viewer.MainActivity.class;
                    break;
                case 2:
                    cls = com.fenlerel.msdict.ocr.OcrCaptureActivity.class;
                    break;
                case 3:
                    cls = com.fenlerel.msdict.viewer.SpeechSearchActivity.class;
                    break;
                case 4:
                    cls = com.fenlerel.msdict.viewer.MainActivity.class;
                    break;
                // VIEW and the LOCATE action share one branch: the whole incoming intent, with its
                // action and data, is copied and only its target class is changed to MainActivity.
                case 5:
                    /* no break */
                case 6:
                    launchIntent = new Intent(getIntent());
                    launchIntent.setClass(this, com.fenlerel.msdict.viewer.MainActivity.class);
                    break;
            }
        }

        // Only freshly built intents get the REMOVE_ADS action on non-pro builds; a copied VIEW or
        // LOCATE intent keeps its own action.
        if (launchIntent == null) {
            launchIntent = new Intent(this, cls);
            if (!ProVersionCheck.isProVersion(this)) {
                launchIntent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
            }
        }

        return launchIntent;
    }

    /**
     * Disables the button so further taps do nothing during the launch; the spinner is kept in a
     * field so onDestroy can dismiss it after launchMain calls finish().
     */
    private void startAcceptance() {
        acceptButton.setEnabled(false);
        progressDialog = new ProgressDialog(this,
                R.style.TransparentProgress);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        launchMain();
    }

    private void setupAcceptButton() {
        acceptButton.setBackground(ThemeDrawables.getBuyButton(this));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored unless the box is checked; apply() writes the flag in the
                // background, and the flag is only read again on a later onCreate.
                if (acceptCheckBox.isChecked()) {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("eula", 1);
                    editor.apply();

                    startAcceptance();
                }
            }
        });
    }

    private void setupCheckBox() {
        // Keeps the button enabled exactly while the box is checked.
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                acceptButton.setEnabled(isChecked);
            }
        });
    }

    /**
     * Only the view that matches the current theme gets the text; onResume makes the same theme
     * choice when it sets which view is visible. LinkMovementMethod makes links in the HTML markup
     * tappable.
     */
    private void setupEulaText() {
        String eulaTextValue = getString(R.string.eula);

        if (isDarkTheme(this)) {
            eulaDarkText.setText(Html.fromHtml(eulaTextValue));
            eulaDarkText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            eulaText.setText(Html.fromHtml(eulaTextValue));
            eulaText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean isEulaAccepted() {
        return readEulaFlag() != 0;
    }

    /**
     * An activated trial launches at once; otherwise the user is asked for a code.
     */
    private void checkRedeemOrContinue() {
        if (TrialManager.getInstance().isActivated()) {
            launchMain();
        } else {
            showRedeemDialog();
        }
    }

    /**
     * AppStarter runs before the target activity starts, and finish() removes this screen so Back
     * does not return to the license.
     */
    private void launchMain() {
        AppStarter.start(this);

        startActivity(createLaunchIntent());
        finish();
    }

    @Override
    public void onReady() {
        checkRedeemOrContinue();
    }

    /**
     * An accepted code leaves this activity open; anything else ends it.
     */
    @Override
    public void onDialogDismissed(final RedeemDialog dialog) {
        if (!dialog.isCodeAccepted()) {
            finish();
        }
    }

    /**
     * Marks in the app-wide default preferences, not the private ones that hold the license flag,
     * that the predefined key was checked, using commit() so the write is done before branching.
     * Success sets premium and launches; failure falls back to the redeem dialog.
     */
    @Override
    public void onRegistrationResult(boolean result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();
        if (result) {
            MSDictApp.setPremium(true, EulaActivity.this);
            launchMain();
        } else {
            showRedeemDialog();
        }
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * Single-pane layouts are locked to portrait in onCreate.
     */
    public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    public void showRedeemDialog() {
        new RedeemDialog().show(getSupportFragmentManager(), "RedeemDialog");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before the setup helpers run, because each of them dereferences these
        // fields.
        getWindow().getDecorView().setBackgroundResource(android.R.color.white);

        setContentView(R.layout.activity_eula);

        eulaLayout = findViewById(R.id.activity_eula);
        dictNameView = findViewById(R.id.textDictName);
        byLayout = findViewById(R.id.relativeBy);
        publisherImage = findViewById(R.id.imagePublisher);
        eulaText = findViewById(R.id.textEula);
        eulaDarkText = findViewById(R.id.textEulaDark);
        acceptCheckBox = findViewById(R.id.checkAccept);
        acceptButton = findViewById(R.id.buttonAccept);

        dictNameView.setText("the " + getString(R.string.app_full_name));

        setupEulaText();
        setupCheckBox();
        setupAcceptButton();

        // Locks orientation only on first creation, not when the activity is recreated with saved
        // state.
        if ((savedInstanceState == null) && !isMultiPane())
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A license accepted earlier skips the screen: the spinner shows and the launch starts
        // right away.
        if (isEulaAccepted())
            startAcceptance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        // Dictionary names are lowercased before matching, so any case of a listed publisher name
        // shows the image; other names hide the whole "by" row.
        super.onResume();
        if (publisherImage != null) {
            String dict = MSDictApp.getDictionaryName(this).toLowerCase();
            switch (dict) {
                case "collins":
                case "oxford":
                case "pons":
                case "lippincott":
                case "elsevier":
                case "vox":
                case "webster":
                case "wordnet":
                case "catalana":
                case "mcgrawhill":
                case "houghtonmifflinharcourt":
                    publisherImage.setImageResource(ThemeActivity.isDarkTheme(this) ? R.drawable.redesign_eula_dark
                            : R.drawable.redesign_eula);
                    break;
                default:
                    byLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // The light text is visible exactly when the dark one is gone, so one of the two is always
        // shown.
        eulaDarkText.setVisibility(isDarkTheme(this) ? View.VISIBLE
                : View.GONE);
        eulaText.setVisibility(eulaDarkText.getVisibility() == View.GONE ? View.VISIBLE
                : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the bitmap while stopped; onResume sets it again for the listed dictionaries.
        if (publisherImage != null) {
            publisherImage.setImageBitmap(null);
        }
    }

}
