/*
 * Lets the user unlock a found Bluetooth device with its password, then reads the device's details
 * back into the form. onCreate wires the password field so that the keyboard's Go action calls
 * Start. Start connects through the shared Global service, sends the password frame 2.5 s later
 * and shows a wait dialog that closes itself after 30 s. Device replies arrive as local broadcasts
 * in UARTStatusChangeReceiverVerify: an "RPWOK" reply shows the save section and starts a chain of
 * requests (GDN, GSN, GDT, then GAM, GAV, GMT), whose answers fill the description field, SN,
 * TypeID, ModulID, Firmware and MaxTime. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.eldefen.control.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eldefen.control.R;
import com.eldefen.control.data.DeviceModelSearch;
import com.eldefen.control.data.EldeFenGroup;
import com.eldefen.control.models.DatabaseHandler;
import com.eldefen.control.models.Global;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class DeviceVerifyActivity extends AppCompatActivity {
	private final static String 					TAG = DeviceVerifyActivity.class.getSimpleName();

	private DatabaseHandler 						db;

	private Global									g;
	private Context 								mContext;
	/**
	 * Found device passed in the launching intent; its name is shown in onCreate and its address
	 * is used by Start to connect.
	 */
	private DeviceModelSearch 						device;
	/**
	 * Tracks whether the password is shown as plain text, so that the eye icon toggles between the
	 * two input types.
	 */
	private boolean									PW_visible;
	/**
	 * SN, Firmware and MaxTime are filled by the receiver from the device's replies, and
	 * passwordEditInputfield holds the last text submitted with Go.
	 */
	private String									Firmware, passwordEditInputfield, SN, MaxTime;
	/**
	 * TypeID starts at 2 in onCreate and is replaced by the GDT reply only when that reply carries
	 * a value from 1 to 6.
	 */
	private int										ModulID, TypeID;
	private EditText								EditTextDeviceDescription, EditTextDeviceSN;
	private ArrayAdapter<String>					adapter;
	private ArrayAdapter<EldeFenGroup>			adapterEx;
	private Spinner									deviceGroup;
	private List<String>							deviceGroupStrings;
	/**
	 * Created by Start after its 2.5 s delay, and cancelled by an RPWOK or RPWNO reply or by the
	 * 30 s timeout.
	 */
	private AlertDialog								waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		//get the searched device
		device = getIntent().getParcelableExtra("DEVICE");
		TypeID = 2;
		mContext = this;

		setContentView(R.layout.activity_device_verify);

		TextView nameText = (TextView) findViewById(R.id.textView_deviceName);
		nameText.setText(device.getName());
		EditTextDeviceDescription = (EditText) findViewById(R.id.editText_deviceDescription);
		EditTextDeviceSN = (EditText) findViewById(R.id.editText_deviceSN);

		PW_visible = false;
		db = new DatabaseHandler(getBaseContext());

		final EditText pwText = (EditText) findViewById(R.id.editText_devicePWverification);
		pwText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// Only the Go action submits the password; any other action returns false, so the
				// field keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					handled = true;
					passwordEditInputfield = pwText.getText().toString();
					Start(passwordEditInputfield);
				}
				return handled;
			}
		});
		pwText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the field hides the default-password hint that fades in at the end of
				// onCreate.
				findViewById(R.id.floating_notification).setVisibility(View.GONE);
			}
		});

		final ImageView pw_visibleView = (ImageView) findViewById(R.id.editText_devicePWverificationVisibility);
		pw_visibleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switching back to password mode or to plain text both move the cursor to the end
				// again after the input type has changed.
				if (PW_visible) {
					pw_visibleView.setImageResource(R.drawable.ic_eye_open);
					pwText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					pwText.setSelection(pwText.length());
					PW_visible = false;
				} else {
					pw_visibleView.setImageResource(R.drawable.ic_eye_close);
					pwText.setInputType(InputType.TYPE_CLASS_TEXT);
					pwText.setSelection(pwText.length());
					PW_visible = true;
				}
			}
		});
		// Must run before the listener below is set, because initSpinner is what assigns
		// deviceGroup.
		initSpinner();

		// Registered here for the actions listed in makeGattUpdateIntentFilter, and unregistered
		// in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiverVerify, makeGattUpdateIntentFilter());

        deviceGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                onDeviceGroupItemSelect();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        ImageButton addGroupButton = (ImageButton) findViewById(R.id.imageButton_addGroup);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildDialogAndAddNewGroup();
            }
        });
		g = Global.getInstance();
		((TextView)findViewById(R.id.textViewNotification)).setText((getText(R.string.defaultPW)));
		findViewById(R.id.floating_notification).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}

	/**
	 * UART service connected/disconnected
	 *
	 */
	public final BroadcastReceiver UARTStatusChangeReceiverVerify = new BroadcastReceiver() {
		// Highest continuation-frame number seen for the current device-name reply; it is reset to
		// -1 when a frame starting with 'G' arrives, so that the later frames are appended in
		// rising order only.
		private int pending_byte;

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			//*********************//
			if (action.equals("com.eldefen.control.ACTION_GATT_CONNECTED")) {
				DeviceVerifyActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_CONNECT_MSG");
					}
				});

			}

			//*********************//
			if (action.equals("com.eldefen.control.ACTION_GATT_DISCONNECTED")) {
				DeviceVerifyActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_DISCONNECT_MSG");
						g = Global.getInstance();
						// A disconnect also closes the shared service.
						g.gService.close();
					}
				});
			}
			//*********************//
			if (action.equals("com.eldefen.control.ACTION_GATT_SERVICES_DISCOVERED")) {
				g = Global.getInstance();

			}
			//*********************//
			if (action.equals("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE")) {
				final byte[] txValue = intent.getByteArrayExtra("com.eldefen.control.EXTRA_DATA");
				DeviceVerifyActivity.this.runOnUiThread(new Runnable() {
					String ascii = "na";

					public void run() {
						try {

							ascii = new String(txValue, "UTF-8");

							g = Global.getInstance();

                            // matches requires the whole reply to be exactly "RPWOK", so a reply
                            // with extra trailing bytes falls through to the other branches.
                            if (ascii.matches("RPWOK")) //answer if pw is set
							{
                                //finished verification
								EditTextDeviceSN.setEnabled(false);
                                RelativeLayout rInfo = (RelativeLayout) findViewById(R.id.Layout_deviceSaveInfo);
                                rInfo.setVisibility(View.VISIBLE);

								// These three requests start the detail chain; the GDT reply sends
								// the next three.
								g.gService.writeData("GDN");
								g.gService.writeData("GSN");
                                g.gService.writeData("GDT");

								waitDialog.cancel();
							} else if (ascii.matches("RPWNO")) //other answer
							{
								waitDialog.cancel();
								Toast.makeText(mContext, getString(R.string.str_wrongPW), Toast.LENGTH_LONG).show();
							} else if (ascii.contains("GSN")) {
								SN = ascii.substring(3);
							}

							//***************************************//
                            else if (ascii.contains("GDN")) { //get device name
								// A first frame sets 16 characters starting at index 4; a reply
								// shorter than 20 characters throws, and the catch below logs the
								// error.
								if(txValue[0] == 'G'){
									pending_byte = -1;
									EditTextDeviceDescription.setText(ascii.toCharArray(), 4, 16);
								}
								else if(txValue[0] <= 32 && pending_byte < txValue[0]){
									pending_byte = txValue[0];
									EditTextDeviceDescription.append(ascii, 4, ascii.length());
								}
							}
                            else if (ascii.contains("GDT")) {
                                // The type sits in the fourth byte; a value outside 1 to 6 leaves
                                // TypeID unchanged.
                                if (txValue[3] > 0 && txValue[3] <= 6) {
                                    TypeID = txValue[3];
                                }
                                g.gService.writeData("GAM");
                                g.gService.writeData("GAV");
                                g.gService.writeData("GMT");
                            } else if (ascii.contains("GAM"))
								ModulID = (txValue[3]);
								//*********************//
							else if (ascii.contains("GAV"))
								Firmware = ascii.substring(3);
								//*********************//
							else if (ascii.contains("GMT")) // Get max Time
							{
								// Bytes 4 and 5 form an unsigned big-endian count of minutes; for
								// example 0x01, 0x2C gives 300, which is 5 hours and 0 minutes, so
								// MaxTime becomes "05H:00M".
								int intTime = ((txValue[4] & 0xFF) << 8) | (txValue[5] & 0xFF);

								int hour = (intTime) / 60;
								int min = intTime - (hour * 60);
								MaxTime = (String.format("%02d", hour) + "H:" + String.format("%02d", min) + "M");

							}
						}

						catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}
				});
			}
			//*********************//
			if (action.equals("com.eldefen.control.DEVICE_DOES_NOT_SUPPORT_UART")){
				g = Global.getInstance();
				// The service is disconnected if the device lacks the UART service.
				g.gService.disconnect();
			}
		}
	};


	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.eldefen.control.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.eldefen.control.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.eldefen.control.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.eldefen.control.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.eldefen.control.DEVICE_DOES_NOT_SUPPORT_UART");
		intentFilter.addAction("com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE");


		return intentFilter;
	}

    /**
     * Fills the spinner with the group names from the database; the adapter shows the
     * deviceGroupStrings list.
     */
    protected void initSpinner() {
        deviceGroupStrings = db.getAllGroupStrings();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                deviceGroupStrings);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceGroup = (Spinner) findViewById(R.id.Spinner_deviceGroups);
        deviceGroup.setAdapter(adapter);
    }

    private void buildDialogAndAddNewGroup() {
    }

    /**
     * Choosing the entry whose text equals the add-group title calls buildDialogAndAddNewGroup,
     * the same method the add button calls.
     */
    private void onDeviceGroupItemSelect() {
        String selectedItem = (String) deviceGroup.getSelectedItem();
        if (selectedItem != null &&
                selectedItem.equals(getString(R.string.add_group_title))) {
            buildDialogAndAddNewGroup();
        }
    }

	private void Start(final String PW) {

		g = Global.getInstance();
		// The connection is started first; the delayed block below gives it 2500 ms before the
		// password is written.
		g.gService.connect(device.getAddress());
		final Handler isConnectedHandler = new Handler();

		isConnectedHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				String password;
				byte[] passwordFrame;

				// Surrounding spaces are dropped, and len counts the remaining characters.
				password = PW.trim();
				int len = password.length();

				// the fourth byte carries the password length
				passwordFrame = ("RPW0" + password).getBytes(StandardCharsets.US_ASCII);
				// For example "1234" becomes the bytes 'R','P','W',4,'1','2','3','4'; US-ASCII
				// encoding turns characters it cannot map into '?', and lengths above 127 wrap
				// when cast to byte.
				passwordFrame[3] = (byte) len;

				g = Global.getInstance();
				g.gService.writeData(passwordFrame);


				//close Keyboard
				try {
					// Failure to hide the keyboard is only logged, so the password is still sent
					// and the wait dialog is still shown.
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(findViewById(R.id.editText_deviceDescription).getWindowToken(), 0);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} catch (Exception e) {
					Log.i(TAG, "can not close Keyboard");
				}

				//Waiting until all data are uploaded
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = getLayoutInflater();
				// Each call to Start replaces waitDialog with a new dialog.
				waitDialog = builder.setView(inflater.inflate(R.layout.fragment_wait, null)).show();

				final Handler waitDialogHandler = new Handler();
                // Start runs from the editor listener on the UI thread, so these handlers post to
                // the main looper and runOnUiThread runs its block at once; the isShowing check
                // therefore sees the dialog before it is cancelled, and shows the cannot-connect
                // toast only if no reply closed it first.
                waitDialogHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (waitDialog != null && waitDialog.isShowing()) {
                                    Toast.makeText(mContext, getString(R.string.cannot_connect_to_device_x), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        if (waitDialog != null) {
                            waitDialog.cancel();
                        }
                    }
                }, 30000);
            }
        }, 2500);

    }

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate, so no replies are delivered after the activity is
		// destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiverVerify);
		super.onDestroy();

	}
}
