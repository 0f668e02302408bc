/*
 * Base for bottom sheets whose only variation is the layout resource a subclass returns.
 */
package com.fenlerel.buyscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet that shows the layout its subclass names.
 */
public abstract class BaseBottomSheet extends BottomSheetDialogFragment {

    protected abstract int getLayoutResId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With false, the inflated view is not attached to the container; the fragment attaches
        // the returned view itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
