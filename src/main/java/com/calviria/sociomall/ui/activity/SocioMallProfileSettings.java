/*
 * Lets the user edit password and profile fields and sends the changes to the server. Loading is
 * chained: CountryLoader fetches countries and the user, fills the form, then starts
 * TimeZonesLoader. The flags countrySelected, timezoneSelected and genderSelected record whether
 * those values should be sent; unset values go as null. On save, the input is checked,
 * SaveProfileChanges posts through DataFetcher, and on success a non-empty new password is also
 * stored encrypted in the credentials provider.
 */
package com.calviria.sociomall.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Country;
import com.calviria.sociomall.domain.State;
import com.calviria.sociomall.domain.TimeZone;
import com.calviria.sociomall.domain.User;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.crypto.Cipher;

/**
 * User can change password and other profile info
 */
public class SocioMallProfileSettings extends SocioMallFlurryAgent {

	EditText password,confirmPassword;
	Spinner timezone,country,state;
	TextView birthDay,stateTextView;
	EditText phone,address,zip,city,web;
	RadioGroup gender;
	/**
	 * Static and shared by the date picker, fillUserInfo, the save check and the server format;
	 * onCreate resets it to a fixed default far in the past, which passes the age check.
	 */
	static Date userDateOfBirth;
	SimpleDateFormat displayDateFormat,serverDateFormat;
	Button saveProfile;
	
	/**
	 * Set only by a user-made choice or, for gender, by fillUserInfo; while false the matching
	 * field is sent as null.
	 */
	private boolean countrySelected = false;
	private boolean timezoneSelected = false;
	private boolean genderSelected = false;
	private List<TimeZone> timezones = new ArrayList<TimeZone>();
	private List<String>  timezoneNames = new ArrayList<String>();

	/**
	 * Holds the states of the last country that had any; it is not cleared when a stateless
	 * country is picked, so saving checks the spinner's visibility first.
	 */
	private List<State> states;
	private List<Country> countries = new ArrayList<Country>();
	private List<String> countryNames = new ArrayList<String>();

	private User user = new User();
	/**
	 * Spinners fire onItemSelected once when filled; these flags absorb that first call so it is
	 * not taken as a user choice.
	 */
	private boolean timezoneInit;
	private boolean countryInit;
	
	/**
	 * Years used by isOlderThanMinAge.
	 */
	private static final int MIN_AGE = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_settings);
		FlurryAgent.onEvent("User Profile");

		//get countries and the user
		new CountryLoader().execute();

		password = (EditText) findViewById(R.id.password_edittext);
		confirmPassword = (EditText) findViewById(R.id.confirm_password_edittext);
		timezone = (Spinner) findViewById(R.id.timezone_spinner);
		phone = (EditText) findViewById(R.id.mobile_edittext);
		birthDay = (TextView) findViewById(R.id.birth_date_result);
		gender = (RadioGroup) findViewById(R.id.gender_radiogroup);
		address = (EditText) findViewById(R.id.address_edittext);
		country = (Spinner) findViewById(R.id.country_spinner);
		state = (Spinner) findViewById(R.id.state_spinner);
		
		stateTextView = (TextView) findViewById(R.id.state_textview);
		zip = (EditText) findViewById(R.id.zip_edittext);
		city = (EditText) findViewById(R.id.city_edittext);
		web = (EditText) findViewById(R.id.web_edittext);
		saveProfile = (Button) findViewById(R.id.save_button);

		// Gives the birth-date field text before the user record arrives.
		userDateOfBirth = (new GregorianCalendar(1930,Calendar.JANUARY,1)).getTime();
		displayDateFormat = new SimpleDateFormat("MM-dd-yyyy");
		serverDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		// Both formats use one fixed zone so display and server text agree whatever the device
		// zone; display is MM-dd-yyyy and server dd-MM-yyyy, so day 5 of March shows as "03-05-…"
		// and is sent as "05-03-…".
		displayDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT+14:00"));
		serverDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT+14:00"));
		birthDay.setText(displayDateFormat.format(userDateOfBirth));
		country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The first selection (from setSelection in CountryLoader) only sets countryInit;
				// later ones mark the country as chosen.
				if ( countryInit ) {
					countrySelected = true;
				}
				else {
					countryInit = true;
				}
				// A country with no states hides the state row, and SaveProfileChanges then sends
				// no state code.
				if ( countries.get(pos).getStates() == null || countries.get(pos).getStates().size() == 0) {
					stateTextView.setVisibility(View.GONE);
					state.setVisibility(View.GONE);
				}
				else {
					stateTextView.setVisibility(View.VISIBLE);
					state.setVisibility(View.VISIBLE);
					// The adapter is built from this list in order, so a spinner position indexes
					// straight into states.
					states = countries.get(pos).getStates();

					ArrayList<String> stateNames = new ArrayList<String>();
					for (State state : states) {
						stateNames.add(state.getName());
					}	
					ArrayAdapter<String> adapterStates = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, stateNames);
					adapterStates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					state.setAdapter(adapterStates);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { 
			}
		});
		timezone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if ( timezoneInit ) {
					timezoneSelected = true;
				}
				else {
					timezoneInit = true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});  
		// Any check change, including setChecked in fillUserInfo, marks gender to be sent.
		gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the ID of the new RadioButton: R.id.male_radiobutton, R.id.female_radiobutton
				genderSelected = true;
			}
		});
		saveProfile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checks run in order: passwords differ, then length 1–5 rejected, then age; an
				// empty password passes and means no password change.
				if ( !(password.getText().toString().equals(confirmPassword.getText().toString())) ) {
					Toast.makeText(SocioMallProfileSettings.this, R.string.the_passwords_are_not_matching, Toast.LENGTH_LONG).show();
				}
				else if(password.getText().toString().length() > 0 && password.getText().toString().length() < 6 ) {
					Toast.makeText(SocioMallProfileSettings.this, R.string.the_password_should_be_at_least_6_characters, Toast.LENGTH_LONG).show();
				}
				else if ( userDateOfBirth == null || !isOlderThanMinAge(userDateOfBirth) ) {
					Toast.makeText(SocioMallProfileSettings.this, R.string.user_must_be_older, Toast.LENGTH_LONG).show();
				}
				else {
					new SaveProfileChanges().execute();
				}
			}
		});	
		birthDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the managed dialog API; onCreateDialog builds the dialog for this id.
                showDialog(DATE_DIALOG_ID);
            }
        });
	}
	static final int DATE_DIALOG_ID = 0;
	static final int LOADING_PROGRESS_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The date picker opens on today's date; the progress dialog is kept in the dialog field
		// so onPostExecute can dismiss it.
		switch (id) {
		case DATE_DIALOG_ID:
			final Calendar c = Calendar.getInstance();
			return new DatePickerDialog(this,mDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		case LOADING_PROGRESS_DIALOG:
			if (this.dialog == null) {
				this.dialog = new SocioMallProgressDialog(this,getString(R.string.loading_CAPS));
			}
			dialog = this.dialog;
		}
		return dialog;
	}
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			// The picked date becomes local midnight and replaces the stored birth date and its
			// shown text.
			Calendar calendar = new GregorianCalendar(year,monthOfYear,dayOfMonth);
			userDateOfBirth = calendar.getTime();
			birthDay.setText(displayDateFormat.format(userDateOfBirth));
		}
	};

	/**
	 * To get milliseconds from date
	 */
	public long date_to_milliSeconds(int day,int month,int year){
		// month is zero-based as in Calendar (0 = January), and the time of day is set to 00:00:00
		// in the device zone.
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, 0, 0, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Created in onCreateDialog and dismissed by SaveProfileChanges.onPostExecute.
	 */
	SocioMallProgressDialog dialog;

	/**
	 * Save the changed password in the user database.
	 * 
	 * @param context 
	 * 
	 * @throws GeneralSecurityException
	 * @throws UnsupportedEncodingException 
	 */
	private void saveInDB(Context context) throws UnsupportedEncodingException, GeneralSecurityException {
		AuthenticationController.UserCredentials credentials = AuthenticationController.getUserCredentials(context);
		ContentValues values = new ContentValues();
		// The password is UTF-8 encoded, AES-encrypted with
		// AuthenticationController.CREDENTIALS_KEY, and stored as bytes with status 0; if this
		// fails, the exception is printed and the update below still runs with whatever values
		// were put.
		try {
			byte[] passwordBytes = password.getText().toString().getBytes("UTF-8");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, AuthenticationController.CREDENTIALS_KEY);
			values.put("password", cipher.doFinal(passwordBytes));
			values.put("status", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Updates the row whose email equals the stored username.
		getContentResolver().update(CredentialsProvider.CONTENT_URI, values, "email=?", new String[] {credentials.username} );
	}
	private class SaveProfileChanges extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(LOADING_PROGRESS_DIALOG);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String stateSelected;
			// A state code is sent only when the state spinner is shown and a states list was
			// loaded.
			if ( state.getVisibility() == View.GONE || states == null ) {
				stateSelected = null;
			}
			else {
				stateSelected = states.get(state.getSelectedItemPosition()).getCode();
			}
			boolean saved = false;
			try {
				// Empty text fields and unset flags become null; gender is "1" when the checked
				// button is the male one, else "2", and the birth date is sent in the server
				// format.
				saved = DataFetcher.getInstance().changeProfileSettings(SocioMallProfileSettings.this,
														password.getText().toString().equals("") ? null : password.getText().toString(),
														timezoneSelected ? timezones.get(timezone.getSelectedItemPosition()).getCode() : null,
														phone.getText().toString().equals("") ? null : phone.getText().toString(),
														phone.getText().toString().equals("") ? null : phone.getText().toString(),
														genderSelected ? (findViewById(gender.getCheckedRadioButtonId()).equals(findViewById(R.id.male_radiobutton)) ? "1" : "2") : null,
														birthDay.getText().toString().equals("") ? null : serverDateFormat.format(userDateOfBirth),
														address.getText().toString().equals("") ? null : address.getText().toString(),
														countrySelected ? countries.get(country.getSelectedItemPosition()).getCode() :null,
														stateSelected,
														zip.getText().toString().equals("") ? null : zip.getText().toString(),
														city.getText().toString().equals("") ? null : city.getText().toString(),
														web.getText().toString().equals("") ? null : web.getText().toString()
														);
				// Reached only when the call did not throw, so a failed save keeps the flags and
				// resends those values next time.
				countrySelected = false;
				timezoneSelected = false;
				genderSelected  = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return saved;
		}
		@Override
		protected void onPostExecute(Boolean saved) {
			if ( dialog != null ) {
				dialog.dismiss();
			}
			if(saved) {
				// Local credentials change only after the server accepted the save and a new
				// password was typed; a failure here is printed and the success message still
				// shows.
				if ( !password.getText().toString().equals("")) {
					try {
						saveInDB(SocioMallProfileSettings.this);
						FlurryAgent.onEvent("Profile Changed");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(SocioMallProfileSettings.this,R.string.successfully_changed_profile,Toast.LENGTH_LONG).show();
				finish();
			}
			else { 
				Toast.makeText(SocioMallProfileSettings.this,R.string.profile_error,Toast.LENGTH_LONG).show();
			}
		}
	}
	private boolean isOlderThanMinAge(Date dob){
		// The cutoff is the current moment moved back MIN_AGE years; a birth date exactly 13 years
		// ago today, at local midnight, falls before the cutoff's time of day and passes.
		Date dateNow = Calendar.getInstance().getTime();
		dateNow.setYear(dateNow.getYear() - MIN_AGE);
		return dob.before(dateNow);
	}
	private class TimeZonesLoader extends AsyncTask<Void, Void, List<TimeZone>> {
		@Override
		protected List<TimeZone> doInBackground(Void... params) {
			// On failure the previous list is kept and returned, starting as the empty list from
			// the field.
			try {
				timezones = DataFetcher.getInstance().getTimeZones(SocioMallProfileSettings.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return timezones;
		}
		@Override
		protected void onPostExecute(List<TimeZone> timezonesArray) {
			String userTimeZoneCode = "";
			if ( user.getTimeZone() != null ) {
				userTimeZoneCode = user.getTimeZone().getCode();
			}
			int i = -1; 
			for (TimeZone timezone : timezonesArray) {
				timezoneNames.add(timezone.getName());
				if ( userTimeZoneCode != null && userTimeZoneCode.equals(timezone.getCode()) ) {
					// i holds the one-based position of the matching name; if the third entry
					// matches, i is 3 and setSelection gets index 2.
					i = timezoneNames.size();
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, timezoneNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			timezone.setAdapter(adapter);
			timezone.setSelection(i - 1 );
		}
	}
	private class CountryLoader extends AsyncTask<Void, Void, List<Country>> {
		@Override
		protected List<Country> doInBackground(Void... params) {
			try {
				// If this throws, user is not fetched and keeps its default empty User.
				countries = DataFetcher.getInstance().getAllCountries(SocioMallProfileSettings.this);	
				user = DataFetcher.getInstance().getUser(SocioMallProfileSettings.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return countries;
		}
		@Override
		protected void onPostExecute(List<Country> countriesArray) {
			String myCodeCountry = user.getCountry();
			int i = -1;
			for (Country country : countriesArray) {
				countryNames.add(country.getName());
				// Codes are compared without regard to case.
				if ( myCodeCountry != null && country.getCode().toUpperCase().equals(myCodeCountry.toUpperCase())) {
					i = countryNames.size();
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, countryNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			country.setAdapter(adapter);
			// Same one-based to zero-based shift as for time zones; this selection triggers the
			// first onItemSelected, which countryInit absorbs.
			country.setSelection(i - 1);
			fillUserInfo(user);
			// Started only after user is set, so the time-zone loader can preselect the user's
			// time zone.
			new TimeZonesLoader().execute();
		}
		private void fillUserInfo(User user) {
			if  ( user != null ) {
				address.setText(user.getAddress());
				zip.setText(user.getZipCode());
				city.setText(user.getCity());
				web.setText(user.getUserPage());
				phone.setText(user.getUserMobileNumber());
				// A server birth date replaces the default.
				if ( user.getBirthDate()!=null ) {
					userDateOfBirth = user.getBirthDate();
					birthDay.setText(displayDateFormat.format(user.getBirthDate()));
				}
				if ( user.getGender() != null ) {
					switch(user.getGender()) {
					case MALE:
						RadioButton male = (RadioButton) findViewById(R.id.male_radiobutton);
						male.setChecked(true);
						// The existing gender is marked to be sent again even if the user never
						// changes it.
						genderSelected = true;
						break;
					case FEMALE:
						RadioButton female = (RadioButton) findViewById(R.id.female_radiobutton);
						female.setChecked(true);
						genderSelected = true;
						break;
					}
				}
			}
		}
	}
}
