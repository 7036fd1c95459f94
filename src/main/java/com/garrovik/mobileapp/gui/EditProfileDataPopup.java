/*
 * Lets the user edit email, first name, last name and phone number in a popup prefilled from the
 * current session, and posts the changes through an info manager. Each show re-reads the session
 * singleton and re-binds views and listeners, but builds the manager only once. A successful reply
 * carrying a "myinfo" object copies its fields into the session, stores the login in preferences
 * and fires the optional completion callback. Success always dismisses the popup, while an error
 * leaves it open with the fields re-enabled.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.LoginGson;
import com.garrovik.mobileapp.utils.Preferences;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;
import com.garrovik.mobileapp.webservice.MyinfoManager;
import com.garrovik.mobileapp.webservice.Session;

import java.util.HashMap;

public class EditProfileDataPopup extends PopupWindows{

    public static final int WIDTH = 300;
    private static final int HEIGHT = -1;

    private Activity context;
    private MyinfoManager myinfoManager;
    private EditText emailTxtv;
    private EditText firstnameTxtv;
    private EditText lastnameTxtv;
    private EditText phoneNumberTxtv;
    private Button updateBtn;
    private Button cancelBtn;
    private Session session;
    /**
     * Optional listener, set through setCompletionCallback, that is called only after a successful
     * update whose result holds a non-null myinfo object.
     */
    private CompletionCallback completionCallback;

    EditProfileDataPopup(Activity context){
        super(context);
        this.context = context;

        setContentView(R.layout.edit_profile_data_popup);
    }

    void setCompletionCallback(CompletionCallback completionCallback){
        this.completionCallback = completionCallback;
    }

    @Override
    public void show(View anchor) {

        // The session is fetched on every show, so the prefilled fields reflect its current values
        // rather than those from an earlier opening.
        session = Session.getInstance();

        if (anchor != null && session.isValid()) {

            Point displaySize = DisplayUtil.getSize(context);

            setWidth(WIDTH);
            setHeight(HEIGHT);
            setXPos(displaySize.x / 2 - width / 2);
            // Places the popup relative to the anchor rather than the screen center. With an
            // anchor Y of 100 and a 2000-pixel-tall display, the first term is 100 + 400 = 500,
            // from which half the height is subtracted; if height holds -1, then -1 / 2 is 0 in
            // Java integer division.
            setYPos(((int)(anchor.getY() + displaySize.y * 0.2)) - height / 2);

            initControls();
            initManagers();
            super.show(anchor);
        } else {
            // With no anchor or an invalid session the popup is dismissed rather than opened.
            dismiss();
        }
    }

    private void initManagers() {
        if(myinfoManager == null){
            myinfoManager = new MyinfoManager(context);
            myinfoManager.setDelegate(new RequestManager.Delegate() {
                public void managerResult(HashMap<String, Object> results) {
                    Toast.makeText(context, R.string.update_completed_str, Toast.LENGTH_LONG).show();
                    setUnBlockControls(true);
                    // The result map is read for a LoginGson under "myinfo"; a missing entry skips
                    // the session update and the callback, but the popup still closes.
                    LoginGson loginGson = (LoginGson) results.get("myinfo");

                    if(loginGson!=null) {

                        session.login = loginGson.email;
                        session.firstname = loginGson.firstname;
                        session.lastname = loginGson.lastname;
                        session.phoneNumber = loginGson.phoneNumber;

                        // Only the login is persisted; the names and phone number are kept in the
                        // session alone.
                        new Preferences(context).putString("login", session.login);
                        if(completionCallback != null){
                            completionCallback.done();
                        }
                    }
                    dismiss();
                }

                public void managerError(String errorString, String details) {
                    if(errorString != null && errorString.length() > 0) {
                        Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls(true);
                }
            });
        }
    }

    private void initControls() {
        emailTxtv = rootView.findViewById(R.id.email_txtv);
        firstnameTxtv = rootView.findViewById(R.id.first_name_txtv);
        lastnameTxtv = rootView.findViewById(R.id.last_name_txtv);
        phoneNumberTxtv = rootView.findViewById(R.id.phone_number_txtv);

        emailTxtv.setText(session.login);
        firstnameTxtv.setText(session.firstname);
        lastnameTxtv.setText(session.lastname);
        phoneNumberTxtv.setText(session.phoneNumber);

        updateBtn = rootView.findViewById(R.id.update_profile_data_btn);
        cancelBtn = rootView.findViewById(R.id.cancel_profile_data_btn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateData();
            }
        });

        // Re-enables the fields on each show, since the same views are reused and an earlier
        // opening may have left them disabled.
        setUnBlockControls(true);

    }

    private void updateData(){
        if(myinfoManager != null){
            String login = emailTxtv.getText().toString();
            String firstname = firstnameTxtv.getText().toString();
            String lastname = lastnameTxtv.getText().toString();
            String phoneNumber = phoneNumberTxtv.getText().toString();

            // Disables editing and the update button until the delegate answers, which keeps
            // duplicate posts from being sent; the cancel button stays usable.
            setUnBlockControls(false);
            myinfoManager.postRequest(login, firstname, lastname, phoneNumber);
        }
    }

    /**
     * The flag enables or disables all four text fields and sets the update button's clickability
     * together.
     */
    private void setUnBlockControls(Boolean flag){
        emailTxtv.setEnabled(flag);
        firstnameTxtv.setEnabled(flag);
        lastnameTxtv.setEnabled(flag);
        phoneNumberTxtv.setEnabled(flag);

        updateBtn.setClickable(flag);
    }

    interface CompletionCallback {
        void done();
    }
}
