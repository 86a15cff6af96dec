package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

/**
 * Rows presenter of the browse pages: ordinary rows get the card shadow, a ClearListRow (the
 * profile icons) is drawn without shadow or dimming.
 */
public class ShadowRowPresenterSelector extends PresenterSelector {
    private final ListRowPresenter mShadowPresenter = new ListRowPresenter();
    private final ListRowPresenter mClearPresenter = new ListRowPresenter();

    public ShadowRowPresenterSelector() {
        mClearPresenter.setShadowEnabled(false);
        mClearPresenter.setSelectEffectEnabled(false);
    }

    @Override
    public Presenter getPresenter(Object item) {
        return item instanceof ClearListRow ? mClearPresenter : mShadowPresenter;
    }

    @Override
    public Presenter[] getPresenters() {
        return new Presenter[]{mShadowPresenter, mClearPresenter};
    }
}
