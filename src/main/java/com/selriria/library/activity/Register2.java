/*
 * Registration screen: it checks the form on the UI thread, then sends the values from a worker
 * thread and acts on the server's reply. The next button runs valid() and, only if that passes,
 * registerTask(), which shows a progress dialog, calls the parser's register2, hides the dialog
 * and then either stores the returned id and calls configure1 or shows an alert. The application
 * code field is shown and required only when the user_app_id string resource is "-1". Anonymous
 * classes reach the activity through the me field.
 */
package com.selriria.library.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selriria.AppOrder.R;
import com.selriria.library.utility.DialogUtility;
import com.selriria.library.xml.StartupDataParser;

public class Register2 extends Login {

	private static final String TAG = Register2.class.toString();

    String code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

    protected void myOnCreate() {
        // Posts the layout setup to the UI thread, because setContentView and view lookups have to
        // run there.
        runOnUiThread(new Runnable() {
            public void run() {
                myOnCreate_();
            }
        });
    }

	protected void myOnCreate_() {
		setContentView(R.layout.register2);
        Button next = (Button) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (valid()) {
                    registerTask();
                }
            }
        });
        // Any user_app_id value other than "-1" hides the code label and field, and valid() then
        // skips the code check.
        if (! getString(R.string.user_app_id).equals("-1")) {
            findViewById(R.id.code_txt).setVisibility(View.GONE);
            findViewById(R.id.code).setVisibility(View.GONE);
        }
	}

	/**
	 * Checks the fields from top to bottom and stops at the first failure, showing one alert and
	 * moving focus to that field, so the user fixes one problem at a time.
	 */
	private boolean valid() {
		EditText code = (EditText) findViewById(R.id.code);
		String text = code.getText().toString();
        if (getString(R.string.user_app_id).equals("-1") && (text == null || text.trim().equals(""))) {
            alert("Application code is required.");
            code.requestFocus();
            return false;
        }
		EditText username = (EditText) findViewById(R.id.username);
		text = username.getText().toString();
		if (text == null || text.trim().equals("")) {
			alert("Username is required.");
			username.requestFocus();
			return false;
		}
		EditText password = (EditText) findViewById(R.id.password);
		String passwordText = password.getText().toString();
		if (passwordText == null || passwordText.trim().equals("")) {
			alert("Password is required.");
			password.requestFocus();
			return false;
		}
		EditText password2 = (EditText) findViewById(R.id.password2);
		String confirmText = password2.getText().toString();
		// The confirmation is compared exactly, without trimming, so "abc " and "abc" count as
		// different.
		if (confirmText == null || !confirmText.equals(passwordText)) {
			alert("Password does not match.");
			password2.requestFocus();
			return false;
		}
		EditText name = (EditText) findViewById(R.id.name);
		text = name.getText().toString();
		if (text == null || text.trim().equals("")) {
			alert("Name is required.");
			name.requestFocus();
			return false;
		}
		EditText email = (EditText) findViewById(R.id.email_address);
		text = email.getText().toString();
		if (text == null || text.trim().equals("")) {
			alert("Email address is required.");
			email.requestFocus();
			return false;
		}
		if (! text.contains("@") || text.contains(" ")) {
			alert("Invalid email address");
			email.requestFocus();
			return false;
		}

		return true;
	}

	private void registerTask() {
		DialogUtility.showProgressDialog(this, "Register", "Registering new user", "Cancel");
        new Thread() {
            public void run() {
                // The values are copied into fields on the activity so the error branches below
                // can quote the code and username.
                me.code = ((EditText)me.findViewById(R.id.code)).getText().toString();
                me.username = ((EditText)me.findViewById(R.id.username)).getText().toString();
                String password = ((EditText)me.findViewById(R.id.password)).getText().toString();
                String name = ((EditText)me.findViewById(R.id.name)).getText().toString();
                String email = ((EditText)me.findViewById(R.id.email_address)).getText().toString();
                String phone = ((EditText)me.findViewById(R.id.phone_number)).getText().toString();
                boolean notify = ((CheckBox)me.findViewById(R.id.notify)).isChecked();
                StartupDataParser parser = new StartupDataParser();
                String result = parser.register2(me, me.code, me.username, password, name, email, phone, notify);
                // The dialog is hidden before the result is examined, so it closes on every
                // outcome, including a null result.
                me.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogUtility.hideProgressDialog(me);
                    }
                });
                final String errorMessage;
                // A null result is reported as no connectivity, and the reply checks run in order:
                // invalid code, then name in use, then any reply without <success> counts as a
                // generic failure.
                if (result == null) {
                    errorMessage = "No connectivity.";
                } else if (result.contains("<invalidCode/>")) {
                    runOnUiThread(new Runnable() { public void run() { me.findViewById(R.id.code).requestFocus(); } });
                    errorMessage = "Application code \"" + me.code + "\" is invalid.";
                } else if (result.contains("<nameInUse/>")) {
                    runOnUiThread(new Runnable() { public void run() { me.findViewById(R.id.username).requestFocus(); } });
                    errorMessage = "Username \"" + me.username + "\" is already taken.";
                } else if (! result.contains("<success>")) {
                    errorMessage = "Registration failed.";
                } else {
                    // strip the surrounding <success> and </success> tags
                    me.id = result.substring(9, result.length() - 10);
		            Log.i(TAG, me.id);
                    me.configure1(me);
                    errorMessage = null;
                }
                // Only failures produce an alert; on success configure1 has already run on this
                // worker thread.
                if (errorMessage != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            me.alert(errorMessage);
                        }
                    });
                }
            }
        }.start();
	}

	private void alert(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
 
        alertDialogBuilder.create().show();
	}

    /**
     * Declared after the methods but set when the instance is created, so it is ready before any
     * click can reach registerTask.
     */
    final Register2 me = this;
}
