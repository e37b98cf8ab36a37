/*
 * Asks for a YouTube username and password, building on the shared credential dialog base. The two
 * fields start with the base class's initial values. OK closes the dialog and then runs the stored
 * callback if there is one. The question text has its SERVICE_NAME placeholder replaced with the
 * service name.
 */
package galbeto.animation;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import galbeto.BoomGoggles.R;

public class YoutubeCredentialQuestionFragment extends CredentialQuestionFragment
{

    private static final String kServiceName = "YouTube";

    static YoutubeCredentialQuestionFragment newInstance(Activity activity)
    {
        // The activity is kept as mContext through the constructor below.
        YoutubeCredentialQuestionFragment f = new YoutubeCredentialQuestionFragment(activity);

        Bundle args = new Bundle();

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    YoutubeCredentialQuestionFragment(Activity activity)
    {
        this.mContext = activity;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment after a restore;
     * mContext stays unset in that case.
     */
    public YoutubeCredentialQuestionFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View v = inflater.inflate(R.layout.youtubecredentials, container, false);
        getDialog().setCanceledOnTouchOutside(false);

        mUsername = (EditText)v.findViewById(R.id.ytUsernameField);
        mPassword = (EditText)v.findViewById(R.id.ytPasswordField);

        // Pre-fills the views from the initial values, so these must be assigned before the view
        // is created.
        mUsername.setText(mInitialUsername);
        mPassword.setText(mInitialPassword);

        v.findViewById(R.id.ytCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        v.findViewById(R.id.ytOkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
                // A dialog that the system restores has lost its callback.
                if (mCallback != null)
                    mCallback.run();
            }
        });

        // Make sure line separators do not make it through.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // If any inserted character is U+2028, the whole insertion is dropped, e.g.
                // pasting "ab" + U+2028 + "c" adds nothing; returning null accepts the text
                // unchanged.
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == '\u2028') { // If it's a line separator
                        return "";
                    }
                }
                return null; // Keep original
            }
        };
        // Only the username field is filtered, and setFilters replaces any filters it already had.
        mUsername.setFilters(new InputFilter[] {filter});

        ThemeSwitcher.applyBackgroundTo(v, true);
        TextView credentialQuestion = (TextView)v.findViewById(R.id.ytCredentialQuestion);
        // The layout text carries a SERVICE_NAME placeholder so the same wording can name the
        // service, here "YouTube".
        String newCredential = credentialQuestion.getText().toString().replace("SERVICE_NAME", kServiceName);
        credentialQuestion.setText(newCredential);
        return v;
    }
}
