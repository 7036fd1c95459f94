/*
 * Shows the signed-in user's profile and licence plates, and lets the user add a plate, delete
 * one, pick the default plate, change the password or edit profile data. On creation it binds the
 * views and puts a list adapter on the plate list held by Session. It then builds two request
 * managers and loads the profile through the info manager. Each request first blocks the buttons,
 * and each manager's result or error callback unblocks them. Delete and set-default results are
 * the exception: they chain into a fresh profile load, and that load's result does the unblocking.
 * The adapter, this fragment and Session share one list object, so plate changes made here also
 * change Session's list.
 */
package com.garrovik.mobileapp.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.synerex.libs.sys.utils.webservice.RequestManager;
import com.garrovik.mobileapp.R;
import com.garrovik.mobileapp.data.LicensePlateGson;
import com.garrovik.mobileapp.data.LoginGson;
import com.garrovik.mobileapp.data.State;
import com.garrovik.mobileapp.webservice.LicensePlateEditManager;
import com.garrovik.mobileapp.webservice.MyinfoManager;
import com.garrovik.mobileapp.webservice.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileFragment extends Fragment
{
	/**
	 * Created only when absent in initManagers, so a recreated view keeps the same managers.
	 */
	private LicensePlateEditManager licensePlateEdit;
	private LicencePlateAdapter licencePlateAdapter;
	private MyinfoManager myinfoManager;
	
	private LinearLayout fragmentView;
	private EditText emailTxtv;
	private Button changePasswordBtn;
	private EditText firstnameTxtv, lastnameTxtv, phoneNumberTxtv;
	private EditText newLicencePlateTxtv, newLicenceNicknameTxtv, newStatePlateTxtv;
	private Button addLicenceBtn;
	private Activity activity;
	
	/**
	 * Same list object as session.licensePlates, so adds and reloads here also change Session's
	 * list; onDestroy drops only this reference, not the list.
	 */
	private List<LicensePlateGson> licencePlates;
	/** The values of the last add request, from which its result builds the new entry. */
	private HashMap<String, String> addedLicencePlateData;
	
	private Session session;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = getActivity();
		fragmentView = (LinearLayout) inflater.inflate(R.layout.profile_tab, container, false);
		session = Session.getInstance();
		// initControls must run first, because initManagers blocks the buttons at once and
		// setBlockControls would otherwise touch null button fields.
		initControls();
		initManagers();
		return fragmentView;
	}

	private void initControls()
	{
		emailTxtv = fragmentView.findViewById(R.id.email_txtv);
		changePasswordBtn = fragmentView.findViewById(R.id.change_password_btn);
		firstnameTxtv = fragmentView.findViewById(R.id.first_name_txtv);
		lastnameTxtv = fragmentView.findViewById(R.id.last_name_txtv);
		phoneNumberTxtv = fragmentView.findViewById(R.id.phone_number_txtv);
		final Button editProfileBtn = fragmentView.findViewById(R.id.edit_profile_btn);
		ListView licencePlateLstv = fragmentView.findViewById(R.id.licence_plate_lstv);
		newLicencePlateTxtv = fragmentView.findViewById(R.id.new_licence_plate_txtv);
		newLicenceNicknameTxtv = fragmentView.findViewById(R.id.new_licence_nick_txtv);
		newStatePlateTxtv = fragmentView.findViewById(R.id.new_state_plate_txtv);
		addLicenceBtn = fragmentView.findViewById(R.id.add_licence_btn);
		
		licencePlates = session.licensePlates;
		// ArrayAdapter keeps the list it is handed, so editing licencePlates and calling
		// notifyDataSetChanged redraws the rows.
		licencePlateAdapter = new LicencePlateAdapter(activity, R.layout.licence_plate_item, licencePlates);
		licencePlateLstv.setAdapter(licencePlateAdapter);
		addLicenceBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String state = newStatePlateTxtv.getText().toString();
				// An invalid state shows a toast and sends nothing; the plate is checked only for
				// emptiness, and a blank nickname is sent as an empty string.
				if (State.isCorrectState(state))
				{
					String plate = newLicencePlateTxtv.getText().toString();
					if (plate.isEmpty())
					{
						Toast.makeText(activity, R.string.please_fill_licence_plate, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The state is checked before upper-casing, so State.isCorrectState sees the
					// raw input. The add result builds the stored entry from these sent values.
					state = state.toUpperCase();
					plate = plate.toUpperCase();
					
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("action", "addplate");
					data.put("license_state", state);
					data.put("license_plate", plate);
					data.put("nickname", newLicenceNicknameTxtv.getText().toString());
					// Stored before sending so the addplate result can rebuild the entry;
					// setBlockControls then keeps the add button off until a result or error
					// unblocks it.
					addedLicencePlateData = data;
					
					setBlockControls();
					licensePlateEdit.request(data);
				}
				else
				{
					Toast.makeText(activity, activity.getString(R.string.type_correct_state), Toast.LENGTH_LONG).show();
				}
			}
		});
		changePasswordBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new ChangePasswordPopup(activity).show(v);
			}
		});
		editProfileBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final EditProfileDataPopup editProfilePopup = new EditProfileDataPopup(activity);
				editProfilePopup.setCompletionCallback(new EditProfileDataPopup.CompletionCallback() {
					@Override
					public void done() {
						// Rereads Session after the popup finishes, so the fields show what it
						// stored there; session.login fills the email field.
						emailTxtv.setText(session.login);
						firstnameTxtv.setText(session.firstname);
						lastnameTxtv.setText(session.lastname);
						phoneNumberTxtv.setText(session.phoneNumber);
					}
				});
				editProfilePopup.show(v);
			}
		});
	}
	
	private void initManagers()
	{
		// The delegates read the fragment's fields when they run, so a reused manager reaches the
		// current views.
		if (licensePlateEdit == null)
		{
			licensePlateEdit = new LicensePlateEditManager(activity);
			licensePlateEdit.setDelegate(new RequestManager.Delegate()
			{
				@Override
				public void managerResult(HashMap<String, Object> result)
				{
					if(result != null)
					{
						if(!result.isEmpty())
						{
							// Only a result carrying both "action" and "id", with the list and
							// adapter still present, is acted on; anything else falls through to
							// the unblock below.
							if(
									result.containsKey("action")
									&& result.containsKey("id")
									&& licencePlates != null
									&& licencePlateAdapter != null
							)
							{
								String action = (String) result.get("action");
								// Action names are compared ignoring case, so "AddPlate" is
								// handled as addplate.
								if(action.compareToIgnoreCase("addplate") == 0)
								{
									// The new entry is built from the values that were sent, not
									// from the input fields, which stay editable until this
									// result arrives.
									String plate = addedLicencePlateData.get("license_plate");
									String state = addedLicencePlateData.get("license_state");
									LicensePlateGson lp = new LicensePlateGson();
									lp.setPlate(plate);
									lp.setState(state);
									lp.setNickname(addedLicencePlateData.get("nickname"));
									// The first plate added to an empty list becomes the default:
									// with zero plates isDefault is true, with one or more it is
									// false.
									lp.setIsDefault(licencePlates.isEmpty());
									licencePlates.add(lp);
									licencePlateAdapter.notifyDataSetChanged();
									if(activity != null)
										Toast.makeText(activity, String.format(activity.getString(R.string.license_been_added), plate), Toast.LENGTH_LONG).show();
									// The inputs are cleared only after a successful add, so a
									// failed request leaves the typed values for another try.
									newLicencePlateTxtv.setText("");
									newStatePlateTxtv.setText("");
									newLicenceNicknameTxtv.setText("");
								}
								else if(action.compareToIgnoreCase("delplate") == 0)
								{
									// The list is not edited locally; the whole profile is
									// reloaded, the controls stay blocked until that result, and
									// the return skips the unblock below so they are not freed
									// early.
									setBlockControls();
									myinfoManager.request();
									if(activity != null)
										Toast.makeText(activity, activity.getString(R.string.license_been_deleted), Toast.LENGTH_LONG).show();
									return;
								}
								else if(action.compareToIgnoreCase("set_default_plate") == 0)
								{
									setBlockControls();
									myinfoManager.request();
									if(activity != null)
										Toast.makeText(activity, "Default plate was changed", Toast.LENGTH_LONG).show();
									return;
								}
							}
						}
					}
					// This unblock runs on every other result, including null, empty or unknown
					// actions. Without it the buttons would stay unclickable after a failed or odd
					// reply.
					setUnBlockControls();
				}

				@Override
				public void managerError(String errorDetail, String errorNo)
				{
					// Only a non-empty error detail is toasted; the controls are unblocked either
					// way.
					if(errorDetail != null && errorDetail.length() > 0)
					{
						Toast.makeText(activity, errorDetail, Toast.LENGTH_LONG).show();
					}
					setUnBlockControls();
				}
			});
		}
		
		if (myinfoManager == null)
		{
			myinfoManager = new MyinfoManager(activity);
			myinfoManager.setDelegate(new RequestManager.Delegate()
			{
				@Override
				public void managerResult(HashMap<String, Object> result)
				{
					if(result != null)
					{
						if(!result.isEmpty())
						{
							// With the adapter gone after onDestroy, an info reply only unblocks
							// the controls.
							if(
									result.containsKey("myinfo")
									&& licencePlateAdapter != null
							)
							{
								LoginGson myinfo = (LoginGson) result.get("myinfo");
								if(myinfo != null)
								{
									emailTxtv.setText(myinfo.email);
									firstnameTxtv.setText(myinfo.firstname);
									lastnameTxtv.setText(myinfo.lastname);
									phoneNumberTxtv.setText(myinfo.phoneNumber);
									
									if(licencePlates != null)
									{
										// Cleared and refilled in place rather than replaced, so
										// the adapter and Session keep the same object; a null or
										// empty server list leaves it empty.
										licencePlates.clear();
										if(myinfo.licensePlates != null && !myinfo.licensePlates.isEmpty())
										{
											licencePlates.addAll(myinfo.licensePlates);
										}
										licencePlateAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					}
					setUnBlockControls();
				}

				@Override
				public void managerError(String errorDetail, String errorNo)
				{
					if(errorDetail != null && errorDetail.length() > 0)
					{
						Toast.makeText(activity, errorDetail, Toast.LENGTH_LONG).show();
					}
					setUnBlockControls();
				}
			});
		}
		
		// Each view creation starts with a profile load, which fills the text fields and plate
		// list and unblocks the controls when it returns.
		setBlockControls();
		myinfoManager.request();
	}
	
	/**
	 * Besides the two buttons, sets the adapter flag that each row's delete button checks before
	 * acting.
	 */
	private void setBlockControls()
	{
		changePasswordBtn.setClickable(false);
		addLicenceBtn.setClickable(false);
		if(licencePlateAdapter != null)
			licencePlateAdapter.setFlagBlockDelBtn(true);
	}
	
	private void setUnBlockControls()
	{
		changePasswordBtn.setClickable(true);
		addLicenceBtn.setClickable(true);
		if(licencePlateAdapter != null)
			licencePlateAdapter.setFlagBlockDelBtn(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Later manager callbacks see these nulls and skip list updates; the plate list itself
		// stays in Session.
		if(licencePlateAdapter != null)
			licencePlateAdapter.destroy();
		licencePlateAdapter = null;
		licencePlates = null;
	}
	
	/**
	 * Renders each plate as a row with its formatted text, a default marker and a delete button;
	 * tapping the name offers to make it default, the button offers to delete it, and both send
	 * through licensePlateEdit.
	 */
	private class LicencePlateAdapter extends ArrayAdapter<LicensePlateGson>
	{
		private int resource;
		private LayoutInflater inflater;
		private LinearLayout itemLayout;
		private LicensePlateGson item; 
		private boolean flagBlockDelBtn;
		
		LicencePlateAdapter(Context context, int resource, List<LicensePlateGson> items)
		{
			// A null list is replaced by a fresh empty one so the base class always gets a list,
			// though that one is not shared with the fragment.
			super(context, resource, items == null ? new ArrayList<LicensePlateGson>() : items);
			this.resource = resource;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			flagBlockDelBtn = false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			item = getItem(position);
			
			// Rows are recycled, so every visible value and listener is set again for the new
			// position.
			if(convertView == null)
			{
				itemLayout = (LinearLayout)inflater.inflate(resource, null);
			}
			else
			{
				itemLayout = (LinearLayout)convertView;
			}
			
			TextView nameTxtv = itemLayout.findViewById(R.id.name_txtv);
			Button delBtn = itemLayout.findViewById(R.id.del_btn);

			if (item != null)
			{
				ImageView defaultSelectionImg = itemLayout.findViewById(R.id.default_selection_img);
				defaultSelectionImg.setVisibility(item.isDefault() ? View.VISIBLE : View.INVISIBLE);
				
				nameTxtv.setText(item.formatted());
				// The position is kept as a tag and looked up at click time; if the list shrank
				// meanwhile, getItem throws IndexOutOfBoundsException, which is caught and the
				// click ignored.
				nameTxtv.setTag(position);
				nameTxtv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LicensePlateGson licensePlateGson;
						try {
							licensePlateGson = getItem((Integer) v.getTag());
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return;
						}
						// Tapping the plate that is already the default does nothing.
						if (licensePlateGson == null || licensePlateGson.isDefault())
							return;
						startDefaultConfirmationDlg(licensePlateGson);
					}
				});

				delBtn.setTag(position);
				delBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// While a request is pending the flag is set and the tap is ignored, as it
						// is with no manager.
						if(flagBlockDelBtn || licensePlateEdit == null)
							return;
						final LicensePlateGson alertLicense;
						try
						{
							alertLicense = getItem((Integer) v.getTag());
							if(alertLicense == null)
								return;
						}
						catch(IndexOutOfBoundsException e)
						{
							e.printStackTrace();
							return;
						}
						new AlertDialog.Builder(LicencePlateAdapter.this.getContext())
								.setTitle("Deletion confirmation")
								.setCancelable(false)
								.setMessage(String.format("Are you sure to delete %s?", alertLicense.formatted()))
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										HashMap<String, String> data = new HashMap<String, String>();
										data.put("action", "delplate");
										data.put("license_plate", alertLicense.getPlate());
										data.put("license_state", alertLicense.getState());
										// Blocking here keeps other actions off until the delplate
										// result chains into the profile reload.
										setBlockControls();
										licensePlateEdit.request(data);

									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				});
			}

			return itemLayout;
		}

		/**
		 * On confirmation sends set_default_plate with the plate and state; its result reloads the
		 * profile, which redraws the default markers.
		 */
		private void startDefaultConfirmationDlg(final LicensePlateGson licensePlateGson) {
			new AlertDialog.Builder(getContext())
					.setCancelable(false)
					.setTitle("Change default confirmation")
					.setMessage(String.format("Do you want to set default license plate %s?", licensePlateGson.formatted()))
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("Set", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("action", "set_default_plate");
							data.put("license_plate", licensePlateGson.getPlate());
							data.put("license_state", licensePlateGson.getState());
							setBlockControls();
							licensePlateEdit.request(data);
						}
					})
					.show();
		}

		/**
		 * Clears the cached row view and item so the adapter holds no view after the fragment is
		 * destroyed.
		 */
		public void destroy()
		{
			itemLayout = null;
			item = null;
		}
		
		void setFlagBlockDelBtn(boolean flagBlockDelBtn)
		{
			this.flagBlockDelBtn = flagBlockDelBtn;
		}
	}
}
