/*
 * Collects the current password, a new one and its confirmation in a centered popup and sends them
 * through a password change request manager. show only proceeds with a non-null anchor and a
 * session that is not invalid. It re-binds the views and listeners on every call, while the
 * manager and its delegate are built once and reused. The change button is made unclickable while
 * a request is in flight, and the delegate makes it clickable again on both success and error,
 * closing the popup only on success.
 */
package com.garrovik.mobileapp.gui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.utils.gui.DisplayUtil;
import com.garrovik.mobileapp.webservice.PasswordChangeMeneger;
import com.garrovik.mobileapp.webservice.Session;

import java.util.HashMap;

public class ChangePasswordPopup extends PopupWindows {

    public static final int WIDTH = 300;
    public static final int HEIGHT = 300;

    private EditText oldPassEdtx;
    private EditText newPassEdtx;
    private EditText confirmNewPassEdtx;
    private Button changePassBtn;
    private Button cancelChangePassBtn;
    private Context context;
    private Point displaySize;
    private PasswordChangeMeneger passwordChangeManager;

    public ChangePasswordPopup(Context context) {
        super(context);

        this.context = context;

        setContentView(R.layout.change_password_popup);
    }

    @Override
    public void show(View anchor) {
        // With a null anchor or an invalid session the call returns silently and no popup opens.
        if (anchor != null && !Session.isInvalid()) {

            displaySize = DisplayUtil.getSize(context);

            setWidth(WIDTH);
            setHeight(HEIGHT);
            setXPos(displaySize.x / 2 - width / 2);
            setYPos(displaySize.y / 2 - height / 2);

            initControls();
            initManagers();
            super.show(anchor);
        }
    }

    private void initManagers() {
        // Guarding on null keeps one manager per popup instance, so repeated show calls do not
        // create further managers or delegates.
        if (passwordChangeManager == null) {
            passwordChangeManager = new PasswordChangeMeneger(context);
            passwordChangeManager.setDelegate(new RequestManager.Delegate() {
                public void managerResult(HashMap<String, Object> results) {
                    Toast.makeText(context, context.getString(R.string.password_was_changed), Toast.LENGTH_LONG).show();
                    setUnBlockControls();
                    dismiss();
                }

                // On failure the popup stays open with its fields intact so the user can correct
                // them; a null or empty message shows no toast.
                public void managerError(String errorString, String details) {
                    if(errorString != null && errorString.length() > 0) {
                        Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();
                    }
                    setUnBlockControls();
                }
            });
        }
    }

    private void initControls() {
        oldPassEdtx = rootView.findViewById(R.id.old_pass_edtx);
        newPassEdtx = rootView.findViewById(R.id.new_pass_edtx);
        confirmNewPassEdtx = rootView.findViewById(R.id.confirm_new_pass_edtx);
        changePassBtn =  rootView.findViewById(R.id.change_pass_btn);
        cancelChangePassBtn =  rootView.findViewById(R.id.cancel_change_pass_btn);

        cancelChangePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Both checks always run, so two toasts can appear together. For example, old "a", new "b" and
     * confirm "c" passes the emptiness check but fails the match, and no request is sent.
     */
    private void changePassword() {
        String oldPass = oldPassEdtx.getText().toString();
        String newPass = newPassEdtx.getText().toString();
        String confirmPass = confirmNewPassEdtx.getText().toString();

        boolean isPassSet = false;

        if(!oldPass.isEmpty() && !newPass.isEmpty()){
            isPassSet = true;
        } else {
            Toast.makeText(context, context.getString(R.string.password_not_correct), Toast.LENGTH_LONG).show();
        }

        boolean isPassEqual = false;
        // The confirmation is compared exactly, case included; an empty new password with an empty
        // confirmation counts as equal but is already rejected by the emptiness check.
        if(newPass.compareTo(confirmPass)!=0){

            Toast.makeText(context, context.getString(R.string.password_not_coincide), Toast.LENGTH_LONG).show();
        } else {
            isPassEqual = true;
        }

        if(isPassEqual && isPassSet){
            if(passwordChangeManager != null){

                HashMap<String, String> postData = new HashMap<String, String>();
                // The request body uses the keys current_password and password; the confirmation
                // value is not sent.
                postData.put("current_password", oldPass);
                postData.put("password", newPass);

                // Blocking before the request keeps a second tap from sending a duplicate change
                // while the first is pending.
                setBlockControls();

                passwordChangeManager.request(postData);
            }
        }
    }

    private void setBlockControls(){
        changePassBtn.setClickable(false);
    }

    private void setUnBlockControls(){
        changePassBtn.setClickable(true);
    }

}
