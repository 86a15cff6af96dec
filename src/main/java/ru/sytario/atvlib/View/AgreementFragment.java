/*
 * Shows the user agreement as HTML text under a branded title, and lets a remote-control user
 * scroll and close it. onCreateView inflates the layout and requests the text from ApiApp
 * metadata. It also wires the OK button, which keeps focus: its key listener turns the up and down
 * arrows into scroll steps, and a click or Back calls selfHide. selfHide finishes the host when it
 * is an AgreementActivity, and otherwise removes the fragment and pops the back stack.
 */
package ru.sytario.atvlib.View;

import android.content.Context;
import android.os.Bundle;
import androidx.leanback.app.BrandedFragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.tools.GlobalVar;

/**
 * Пользовательское соглашение
 * Выводит пользовательское соглашение
 */

public class AgreementFragment extends BrandedFragment {
    protected TextView mAgreementText;
    protected View mMainView;
    protected Button mOkButton;
    protected final String TAG=AgreementFragment.class.getCanonicalName();
    /**
     * Count of down-scroll steps taken. An up step rebuilds the scroll offset from this count, so
     * it must change together with every scroll the listener makes.
     */
    protected int LineNumber = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_agrement, container, false);
        setTitle("Пользовательское соглашение");
        mAgreementText = mMainView.findViewById(R.id.agreementText);
        // The text is filled from the "agreement" meta value once ApiApp reports it loaded; on
        // error the text view stays empty.
        ApiApp.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject dataObject) {
                mAgreementText.setText(Html.fromHtml(ApiApp.self.getMeta("agreement")));
            }
            @Override
            public void onError(int err) {
            }
        });

        // Lets the TextView scroll its own content, which the scrollTo calls below rely on.
        mAgreementText.setMovementMethod(ScrollingMovementMethod.getInstance());

        mOkButton=mMainView.findViewById(R.id.btOK);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selfHide();
            }
        });

        mOkButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the key. Back, all four arrows and the scroll keys stay
                // on the button; other keys fall through to default handling. Both the press and
                // the release arrive here; only the press acts.
                boolean callNext = true;
                boolean down = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        if (down) selfHide();
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (!down) break;
                        LineNumber--;
                        if (LineNumber<0) LineNumber=0;
                        // Up sets an absolute offset of LineNumber steps. For example, after three
                        // downs LineNumber is 2 at this point, and the view scrolls to
                        // 2*scaleVal(36).
                        mAgreementText.scrollTo(0,LineNumber*GlobalVar.scaleVal(36.0f));
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (!down) break;
                        Log.i(TAG,"line:"+LineNumber+" down:"+ mAgreementText.getLineCount());
                        // Down adds one step to the current scroll and stops once LineNumber
                        // reaches the text's line count, so the line count limits the number of
                        // steps, not the pixel height.
                        if (LineNumber< mAgreementText.getLineCount()){
                            int y = mAgreementText.getScrollY();
                            y+=GlobalVar.scaleVal(36.0f);
                            LineNumber++;
                            mAgreementText.scrollTo(0,y);
                        }
                        break;
                    default:
                        callNext = false;
                        break;
                }
                return callNext;
            }
        });
        // Focus goes to the button so that its key listener receives the remote's keys.
        mOkButton.requestFocus();
        return mMainView;
    }

    protected void selfHide(){
        if (getActivity() instanceof AgreementActivity){
            getActivity().finish();
        } else {
            // Undoes the replace-and-addToBackStack in MainBrowseFragment: the fragment is removed
            // and the back stack is popped, returning to the previous screen.
            getFragmentManager().beginTransaction().remove(this).commit();
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the fragment is attached again after its view exists, focus returns to the button.
        if (mOkButton!=null){
            mOkButton.requestFocus();
        }
    }
}
