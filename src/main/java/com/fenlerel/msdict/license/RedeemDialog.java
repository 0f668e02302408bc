/*
 * Shows an alert dialog with a numeric field where the user types a registration key, and routes
 * the outcome to a ResultListener. Each edit runs the CodeValidator, which enables the OK button
 * only for a valid code and can show its error message. Pressing OK checks the code again before
 * reporting acceptance, while Cancel and back press report cancellation. The default listener
 * hides the keyboard and, on acceptance, records codeAccepted and submits the code through a
 * RegistrationRequest built from the hosting activity, which onAttach requires to implement
 * ActivityProvider. onCreateView finds the label and input inside the dialog that onCreateDialog
 * already built, and onStart wires the watcher and input limits.
 */
package com.fenlerel.msdict.license;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.msdict.license.RegistrationRequest.ActivityProvider;
import com.fenlerel.msdict.viewer.R;

public class RedeemDialog extends DialogFragment implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        TextWatcher {
    /**
     * Optionally implemented by the hosting activity; onDismiss notifies it on every dismissal.
     */
    public interface DismissListener {
        void onDialogDismissed(RedeemDialog dialog);
    }

    /**
     * isValidCode runs on every text change and again when OK is pressed; getErrorMessage is asked
     * only when the text is non-empty and invalid.
     */
    public interface CodeValidator {
        boolean isValidCode(int dialogId, String code);

        String getErrorMessage();
    }

    /**
     * onSkipped is tied to the neutral button in onClick; the other two cover OK, Cancel and back
     * press.
     */
    public interface ResultListener {
        void onCancelled(int dialogId);

        void onSkipped(int dialogId);

        void onCodeAccepted(int dialogId, String code);
    }

    /* passed to the listeners to identify this dialog */
    protected int dialogId = 0;
    /**
     * Set only by the default listener's onCodeAccepted and read through isCodeAccepted.
     */
    private boolean codeAccepted;
    private ResultListener resultListener = new DefaultResultListener();

    protected CodeValidator codeValidator = new DefaultCodeValidator();

    /**
     * Read from the "closeOnExit" argument in onCreate and false when absent; when true, the
     * default listener dismisses the dialog on cancellation.
     */
    private boolean closeOnExit;
    private TextView labelView;
    private EditText codeInput;
    /**
     * When true, afterTextChanged sets the validator's message as the error of a view in the
     * dialog, clearing it with null when the code is valid or empty.
     */
    protected boolean errorEnabled = false;
    private ActivityProvider codeCheckListener;

    public boolean isCodeAccepted() {
        return codeAccepted;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null validator accepts any text.
        boolean isValidCode = codeValidator == null
                || codeValidator.isValidCode(dialogId, s.toString());
        String errorMessage = null;
        // Empty input gets no error text, even though the OK button is disabled whenever the
        // validator rejects the text.
        if (!isValidCode && s.length() != 0) {
            errorMessage = codeValidator.getErrorMessage();
        }
        if (errorEnabled) {
            TextView errorView = getDialog().findViewById(
                    R.id.about_title);
            errorView.setError(errorMessage);
        }
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(isValidCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Closes the soft keyboard using the label's window token; does nothing until onCreateView has
     * found the input.
     */
    private void hideKeyboard() {
        if (codeInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(labelView.getWindowToken(), 0);
        }
    }

    /**
     * Called from onResume, so the keyboard opens on the input each time the dialog comes back to
     * the foreground.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeInput, 0);
        codeInput.requestFocus();
        codeInput.performClick();
        codeInput.invalidate();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time if the activity cannot supply the ActivityProvider that the default
        // listener later passes to RegistrationRequest.
        if (!(getActivity() instanceof ActivityProvider))
            throw new IllegalStateException("RedeemDialog requires that the "
                    + "containing Activity implement "
                    + "RegCodeChecker.OnCodeCheckListener.");
        else
            codeCheckListener = (ActivityProvider) getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (resultListener != null)
            resultListener.onCancelled(dialogId);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The code is validated again here; an invalid code reaches the listener as a
        // cancellation, not as an acceptance.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String key = codeInput.getText().toString();
            if (codeValidator.isValidCode(dialogId, key)) {
                resultListener.onCodeAccepted(dialogId, key);
                dismiss();
            } else
                resultListener.onCancelled(dialogId);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            resultListener.onCancelled(dialogId);
        } else if (which == AlertDialog.BUTTON_NEUTRAL) {
            resultListener.onSkipped(dialogId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("closeOnExit"))
            closeOnExit = getArguments().getBoolean("closeOnExit");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        builder.setView(inflater.inflate(R.layout.text_input_dialog, null));
        builder.setTitle(R.string.enter_key);
        builder.setPositiveButton(getContext().getString(R.string.btn_ok), this);
        builder.setNegativeButton(getContext().getString(R.string.btn_cancel), this);
        builder.setOnCancelListener(this);
        // show() creates and displays the dialog at once, so its views already exist when
        // onCreateView looks them up through getDialog().
        return builder.show();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        labelView = getDialog().findViewById(R.id.text_input_label);
        codeInput = getDialog().findViewById(R.id.text_input_edit);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach so the detached fragment no longer holds
        // it.
        codeCheckListener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onDialogDismissed(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }

    @Override
    public void onStart() {

        super.onStart();
        labelView.setText(R.string.reg_enter_key);
        codeInput.addTextChangedListener(this);
        // The button starts disabled for an empty field; afterTextChanged then sets it from the
        // validator for whatever text is already present.
        if (codeInput.getText().length() == 0) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(false);
        }
        afterTextChanged(codeInput.getText());
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(R.string.reg_enter_key_hint);
        InputFilter[] filters = codeInput.getFilters();
        // Appends a 13-character limit to any filters the field already has instead of replacing
        // them; e.g. two existing filters become an array of three with the limit last.
        int newLength = filters != null ? filters.length + 1 : 1;
        InputFilter[] newfilters = new InputFilter[newLength];
        if (filters != null)
            System.arraycopy(filters, 0, newfilters, 0, newLength - 1);
        newfilters[newLength - 1] = new InputFilter.LengthFilter(13);
        codeInput.setFilters(newfilters);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    class DefaultResultListener implements ResultListener {
        @Override
        public void onCancelled(int id) {
            hideKeyboard();

            // With closeOnExit set, cancelling clears CommercialPopupManager.downloadHandled
            // before dismissing; otherwise this listener only hides the keyboard.
            if (closeOnExit) {
                CommercialPopupManager.downloadHandled = false;
                dismiss();
            }
        }

        @Override
        public void onCodeAccepted(int id, String code) {
            hideKeyboard();
            codeAccepted = true;
            // The code is submitted with the activity captured in onAttach, before the dialog is
            // dismissed.
            new RegistrationRequest(codeCheckListener).submit(code);
            dismiss();
        }

        @Override
        public void onSkipped(int id) {
            dismiss();
        }
    }

    class DefaultCodeValidator implements CodeValidator {

        @Override
        public boolean isValidCode(int id, String code) {
            // Accepts exactly the keys TrialManager.isValidKey accepts.
            return TrialManager.isValidKey(code);
        }

        @Override
        public String getErrorMessage() {
            return getString(R.string.reg_code_not_valid);
        }
    }

}
