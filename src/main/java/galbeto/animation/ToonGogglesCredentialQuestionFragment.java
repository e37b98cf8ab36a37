/*
 * Shows a frameless dialog that asks for the Toon Goggles username and password, plus a required
 * title and a description. The credential fields start from the initial values, and the title
 * field turns red when it is left empty. OK stores the title and description in static fields of
 * CredentialRepository, dismisses the dialog and runs the callback; an invalid title keeps the
 * dialog open and red. Register opens a separate registration dialog, and the service name is put
 * into the question text.
 */
package galbeto.animation;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import galbeto.BoomGoggles.R;

public class ToonGogglesCredentialQuestionFragment extends CredentialQuestionFragment
{
    /**
     * Replaces the SERVICE_NAME placeholder in the question text.
     */
    private static final String kServiceName = "Toon Goggles";
    
    protected EditText mDescription;
    protected EditText mTitle;
    
    public String getTitle() {return mTitle.getText().toString();}
    public String getDescription() {return mDescription.getText().toString();}
    
    public void setTitle(String title)
    {
    	mTitle.setText(title);
    }
    public void setDescription(String desc)
    {
    	mDescription.setText(desc);
    }
    
    private boolean isTitleValid()
    {
        // Null, empty or whitespace-only titles fail; "  " trims to empty and is rejected.
        if(getTitle() == null || getTitle().length() <= 0 || getTitle().trim().length() <= 0)
            return false;
            
        return true;
    }
    
    protected ToonGogglesCredentialQuestionFragment (Activity activity) {
        mContext = activity;
    }
    
    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public ToonGogglesCredentialQuestionFragment () {
    }
    
    static ToonGogglesCredentialQuestionFragment newInstance(Activity activity) {
        ToonGogglesCredentialQuestionFragment f =
                new ToonGogglesCredentialQuestionFragment(activity);
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }
    
    /**
     * Static, so shared by all instances; onCreateView resets it so the first focus change never
     * tints the field.
     */
    private static boolean firstTitleFocus = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.toongogglescredentials, container, false);
        // Only the buttons close the dialog; touching outside does not.
        getDialog().setCanceledOnTouchOutside(false);
        
        mUsername = (EditText)v.findViewById(R.id.tgUsernameFields);
        mPassword = (EditText)v.findViewById(R.id.tgPasswordField);
        // These fields are inherited, so the dialog opens showing the initial username and
        // password.
        mUsername.setText(mInitialUsername);
        mPassword.setText(mInitialPassword);
        
        mTitle = (EditText)v.findViewById(R.id.titleField);
        mDescription = (EditText)v.findViewById(R.id.descField);
        
        firstTitleFocus = true;
        
        // Tint the title field red once it has lost focus while still empty.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean hasFocus)
        	{
        	    if (!firstTitleFocus && !isTitleValid()) {
        	        // An opaque red filter in DARKEN mode tints the field, and a null filter
        	        // removes the tint.
        	        v.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.DARKEN);
        	    } else {
    					v.getBackground().setColorFilter(null); 
        	    }
                
                firstTitleFocus = false;
        	}
		});

        
        View b = v.findViewById(R.id.tgOkButton);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(isTitleValid()) {
                    mTitle.getBackground().setColorFilter(null); 
                    
                    // Stored in static fields before dismissing, so the values outlive this
                    // dialog.
                    CredentialRepository.tgTitle = getTitle();
                    CredentialRepository.tgDescription = getDescription();
                    ToonGogglesCredentialQuestionFragment.this.dismiss();
                    // A dialog that the system restores has lost its callback.
                    if (mCallback != null)
                        mCallback.run();
                }
                else {
                    mTitle.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.DARKEN);
                }
            }});
        
        b = v.findViewById(R.id.tgCancelButton);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel dismisses without storing anything or running the callback.
                ToonGogglesCredentialQuestionFragment.this.dismiss();
            }});
        
        b = v.findViewById(R.id.tgRegisterButton);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                ToonGogglesRegisterFragment f =
                        ToonGogglesRegisterFragment.newInstance(AnimationishActivity.sActivity);
                // The registration dialog opens on top through the same fragment manager, and this
                // one stays open.
                f.show(ToonGogglesCredentialQuestionFragment.this.getFragmentManager(), ToonGogglesRegisterFragment.kFragmentTag);
            }});
        
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend)
            {
                for (int i = start; i < end; i++) {
                    // Any inserted text that contains U+2028, the line separator, is rejected
                    // whole: returning an empty string drops the insertion, so pasting "ab",
                    // U+2028, "c" inserts nothing.
                    if (source.charAt(i) == 0x2028) {
                        return "";
                    }
                }
                return null; // keep original
            }
        };
        // setFilters replaces any filters the layout declared; the password and description fields
        // get no filter.
        mUsername.setFilters(new InputFilter[] { filter });
        mTitle.setFilters(new InputFilter[] { filter });
        
        ThemeSwitcher.applyBackgroundTo(v, true);
        
        // The question text view is looked up inside the register layout.
        TextView credentialQuestion = (TextView)v.findViewById(R.id.tgRegisterLayout).findViewById(R.id.tgCredentialQuestion);
        String newCredential = credentialQuestion.getText().toString();
        newCredential = newCredential.replace("SERVICE_NAME", kServiceName);
        credentialQuestion.setText(newCredential);
        
        return v;
    }



}
