/*
 * Wraps a membership credential action so MembershipScreens can run it as a Task. One form hands
 * two EditText fields to onCredentialsSubmit, and the other hands two strings to createOrSignIn;
 * both pass activity and flag through unchanged.
 */
package in.wellefen.app;

import android.widget.EditText;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * The constructor picks the role: the EditText constructor backs act(), and the String constructor
 * backs run().
 */
public final class MembershipActionTask implements MembershipScreens.Task {
    /**
     * These hold EditTexts or Strings depending on the constructor. run() casts them to String and
     * act() casts them to EditText, so calling the method that does not match the constructor
     * throws ClassCastException.
     */
    public final Object primary, secondary;
    public final InboxActivity activity;
    public final boolean flag;
    public MembershipActionTask(EditText primary, EditText secondary, InboxActivity activity, boolean flag){this.primary=primary;this.secondary=secondary;this.activity=activity;this.flag=flag;}
    /**
     * Returns the String that createOrSignIn produces and passes its checked exceptions on to the
     * caller.
     */
    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException { return MembershipScreens.createOrSignIn(activity,(String)primary, (String)secondary, flag); }
    /**
     * value becomes primary and destination becomes secondary, and they reach createOrSignIn in
     * that order.
     */
    public MembershipActionTask(InboxActivity activity, String value, String destination, boolean flag){this.activity=activity;primary=value;secondary=destination;this.flag=flag;}
    public void act(){ MembershipScreens.onCredentialsSubmit((EditText)primary,(EditText)secondary,activity,flag);}
}
