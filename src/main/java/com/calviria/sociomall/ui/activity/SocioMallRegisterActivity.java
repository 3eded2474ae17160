/*
 * Runs the sign-up screen, from loading the country list to saving the new account on the device.
 * onCreate binds the form, starts CountryLoader to fill the country spinner and wires listeners;
 * picking a country fills or hides the state spinner. The register button checks the fields in a
 * fixed order and starts RegisterUser, which calls DataFetcher off the UI thread. On success it
 * stores the encrypted credentials through CredentialsProvider, starts InsertInstalledAppsTask to
 * record known installed packages, and opens SocioMallHome. The lists countries and states must
 * stay in step with the spinners' item positions, because selections are read back by index.
 */
package com.calviria.sociomall.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Country;
import com.calviria.sociomall.domain.State;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONException;

public class SocioMallRegisterActivity extends SocioMallFlurryAgent
{
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int LOADING_PROGRESS_DIALOG = 1;
	
	/**
	 * Filled by CountryLoader and kept in the same order as countryNames, so a country spinner
	 * position indexes both lists.
	 */
	private List<Country> countries = new ArrayList<Country>();
	/**
	 * States of the currently selected country, in the same order as the state spinner's items;
	 * stays null until a country with states is picked.
	 */
	private List<State> states;
	private List<String> countryNames = new ArrayList<String>();
	
	EditText firstname;
	EditText lastname;
	EditText username;
	EditText email;
	EditText password;
	EditText confirmPassword;
	TextView stateTextview;	
	Spinner state;
	TextView birthDate;
	TextView termsAndConditions;
	TextView privacyPolicy;
	Spinner country;
	Button registerButton;
	CheckBox checkedTerms;
	SocioMallProgressDialog dialog;

    private int mYear;
    private int mMonth;
    private int mDay;
    
    SimpleDateFormat displayDateFormat;
    SimpleDateFormat serverDateFormat;
    
    public final static String INTENT_CHECKED_EXTRAS = "termsChecked";
    public final static int ACTIVITY_FOR_RESULT_IS_ACCEPTED = 111;

	private static final int MIN_AGE = 13;
    
    /**
     * Static, so the picked date is shared by every instance of this activity; it is null until
     * the date picker reports a date, which the register check tests for.
     */
    static Date userDateOfBirth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

		// Started before the views are bound, but its onPostExecute runs on the main thread only
		// after onCreate returns, so the country spinner is set by then.
		new CountryLoader().execute();
        
		ImageButton expandButton = (ImageButton) findViewById(R.id.expand_app_image_button);
		
		expandButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The same pair of steps as the back key in onKeyDown: close this screen and
				// return to login.
				finish();
				startActivity(new Intent(SocioMallRegisterActivity.this, LoginActivity.class));
			}
		});
		
        this.firstname = (EditText) findViewById(R.id.firstname_edittext);
        this.lastname = (EditText) findViewById(R.id.lastname_edittext);
        this.username = (EditText) findViewById(R.id.username_edittext);
        this.email = (EditText) findViewById(R.id.email_edittext);
        this.password = (EditText) findViewById(R.id.password_edittext);
        this.confirmPassword = (EditText) findViewById(R.id.confirm_password_edittext);
        this.stateTextview = (TextView) findViewById(R.id.state_textview);
        this.state = (Spinner) findViewById(R.id.state_spinner);
        this.birthDate = (TextView) findViewById(R.id.birth_date_result);
        this.country = (Spinner) findViewById(R.id.country_spinner);
        this.checkedTerms = (CheckBox) findViewById(R.id.acceptCheck);
        this.termsAndConditions = (TextView) findViewById(R.id.termsAndConditions);
        this.privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
        
        // The two patterns differ only in day and month order: a date shown as "03-05-2000" is
        // sent to the server as "05-03-2000". Both use the same zone so they always render the
        // same day for one instant.
        this.displayDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        this.serverDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        this.displayDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+14:00"));
        this.serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+14:00"));
        
        this.country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// pos indexes countries directly, which works because countryNames was built from
				// countries in order. A country with no states hides the state row, and
				// RegisterUser then sends an empty state code.
				if (countries.get(pos).getStates() == null || countries.get(pos).getStates().size() == 0)
				{
					stateTextview.setVisibility(View.GONE);
					state.setVisibility(View.GONE);
					
					return;
				}
				
				stateTextview.setVisibility(View.VISIBLE);
				state.setVisibility(View.VISIBLE);
				
				// Kept in a field so RegisterUser can map the state spinner position back to a
				// state code.
				states = countries.get(pos).getStates();
				
				List<String> stateNames = new ArrayList<String>();
				
				for(State state : states)
					stateNames.add(state.getName());
		        
                ArrayAdapter<String> adapterStates = 
                        new ArrayAdapter<String>(
                                getApplicationContext(),
                                android.R.layout.simple_spinner_item,
                                stateNames);
                adapterStates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                SocioMallRegisterActivity.this.state.setAdapter(adapterStates);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{				
			}
		});
                
        this.registerButton = (Button) findViewById(R.id.register_button);
        
		this.registerButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Checks run in order and stop at the first failure, so only one toast is shown.
				// Email is not in the required list, but an empty email fails the pattern check
				// next.
				if (!areAllFieldsProvided(firstname.getText().toString(), lastname.getText().toString(), 
									username.getText().toString(), password.getText().toString(), birthDate.getText().toString()))
				{
					Toast.makeText(SocioMallRegisterActivity.this, 
							getString(R.string.please_fill_in_with_information_the_required_fields), Toast.LENGTH_LONG).show();
				}
				else if (!validEmail(email.getText().toString()))
				{
					Toast.makeText(SocioMallRegisterActivity.this, 
							R.string.invalid_email_address, Toast.LENGTH_LONG).show();
				}
				else if (password.getText().toString().length() < 6)
				{
					Toast.makeText(SocioMallRegisterActivity.this, 
							R.string.the_password_should_be_at_least_6_characters, Toast.LENGTH_LONG).show();
				}
				else if (!password.getText().toString().equals(confirmPassword.getText().toString()))
					Toast.makeText(SocioMallRegisterActivity.this, 
							R.string.the_passwords_are_not_matching, Toast.LENGTH_LONG).show();									
				else if (userDateOfBirth != null && isOlderThanMinAge(userDateOfBirth))
			   		new RegisterUser().execute();					
				else
					Toast.makeText(SocioMallRegisterActivity.this,
							R.string.user_must_be_older, Toast.LENGTH_LONG).show();
			}
		});
        
		this.birthDate.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{				
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		this.termsAndConditions.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				Intent termsIntent = new Intent();
				termsIntent.setClass(getApplicationContext(), SocioMallTermsAndConditions.class);
				startActivityForResult(termsIntent, ACTIVITY_FOR_RESULT_IS_ACCEPTED);		
			}
		});
				    
		this.privacyPolicy.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{				
				Intent privacyIntent = new Intent();
				privacyIntent.setClass(getApplicationContext(), SocioMallPrivacyPolicy.class);
				startActivityForResult(privacyIntent, ACTIVITY_FOR_RESULT_IS_ACCEPTED);		
			}		
		});

		this.checkedTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Registration can only be started while the terms box is ticked.
				registerButton.setEnabled(isChecked);				
			}
		});
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	// In landscape the privacy and terms links sit side by side; in portrait they stack.
    	int orientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 
    							LinearLayout.HORIZONTAL : 
    							LinearLayout.VERTICAL);
    	
    	((LinearLayout) findViewById(R.id.privacyTermsLayout)).setOrientation(orientation);
    	
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
    	// Terms and privacy screens share one request code, so a result from either one sets the
    	// checkbox from the returned extra, defaulting to unchecked.
    	if (requestCode == ACTIVITY_FOR_RESULT_IS_ACCEPTED && resultCode == RESULT_OK)
    		checkedTerms.setChecked(data.getBooleanExtra(INTENT_CHECKED_EXTRAS, false));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // The date picker opens on today's date.
        final Calendar c = Calendar.getInstance();
        
    	switch (id) {
    	
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            
        case LOADING_PROGRESS_DIALOG:
        	// The progress dialog is built once and kept in the field so RegisterUser can dismiss
        	// it.
        	if (this.dialog == null)
        		this.dialog = new SocioMallProgressDialog(this, getString(R.string.loading_CAPS));
        	
        	return this.dialog;
        }
        
        return null;
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {	
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) 
        {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            // DatePicker months are zero-based like GregorianCalendar's, so monthOfYear passes
            // through unchanged; the result is midnight in the device's default zone.
            userDateOfBirth = new GregorianCalendar(year,monthOfYear,dayOfMonth).getTime();
            birthDate.setText(displayDateFormat.format(userDateOfBirth));
        }
    };
    
    /**
     * Returns a three-way result: true for success, false when the server refuses the
     * registration, and null when the call threw; onPostExecute picks a toast or the success path
     * from it.
     */
    private class RegisterUser extends AsyncTask<Void, Void, Boolean>
    {
		@Override
		protected void onPreExecute() 
		{
			showDialog(LOADING_PROGRESS_DIALOG);			
		}
		
    	@Override
    	protected Boolean doInBackground(Void... params) 
    	{
    		String stateSelected;
    		
    		// A hidden state spinner or no loaded states sends an empty state code.
    		if (SocioMallRegisterActivity.this.state.getVisibility() == View.GONE || states == null)
    			stateSelected = "";
    		else
    			stateSelected = states.get( SocioMallRegisterActivity.this.state.getSelectedItemPosition() ).getCode();
    		
    		Boolean registerSuccess = false;
    		
			try
			{
				registerSuccess = (DataFetcher.getInstance().registerUser(SocioMallRegisterActivity.this, 
										    			 username.getText().toString(), 
										    			 password.getText().toString(), 
										    			 firstname.getText().toString(), 
										    			 lastname.getText().toString(), 
										    			 email.getText().toString(), 
										    			 serverDateFormat.format(userDateOfBirth), 
										    			 countries.get(country.getSelectedItemPosition()).getCode(), 
										    			 stateSelected // the state code
										    			 ));				
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// null marks a failed call, not a refusal, so onPostExecute can show the
				// connectivity message instead.
				registerSuccess = null;
			}			
    		
    		return registerSuccess;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean registered) 
    	{
    		if (dialog != null)
    			dialog.dismiss();
    		
    		if (registered == null)
    			Toast.makeText(SocioMallRegisterActivity.this, 
    					R.string.connectivity_error, 
    					Toast.LENGTH_LONG).show();
    		else if (!registered)
    			Toast.makeText(SocioMallRegisterActivity.this, 
    					R.string.the_email_address_already_exists, 
    					Toast.LENGTH_LONG).show();    		
    		else
    		{
    			/**
    			 * Log User Registered 
    			 */
    			FlurryAgent.onEvent("User Registered");    	

    			// Success path: store credentials locally, then record installed apps in the
    			// background, then leave for the home screen.
    			registerInDB();

    			new InsertInstalledAppsTask().execute();
    			
    			SocioMallRegisterActivity.this.finish();
    			
    			startActivity(new Intent(getApplicationContext(),
    										SocioMallHome.class));
    		}
    	}
    }
    
    /**
     * Any null or zero-length value fails; a value of only spaces has length above zero and
     * passes.
     */
    private boolean areAllFieldsProvided(String... fields)
    {
    	for(String field : fields)
    		if (field == null || field.length() == 0)
    			return false;
    	
    	return true;
    }

    private boolean validEmail(String email)
    {
        boolean isValid = false;

        // Requires a local part of word characters, dots or hyphens, then one or more labels each
        // followed by a dot, then a final label of at least two letters. With CASE_INSENSITIVE the
        // [A-Z] class also matches lowercase, so a lowercase final label passes, while a final
        // label with a digit or a single letter fails.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) 
            isValid = true;

        return isValid;
    }    
      
	/**
	 * Stores the email, the password encrypted with AES under
	 * AuthenticationController.CREDENTIALS_KEY and a status of 0 as one CredentialsProvider row.
	 */
	private void registerInDB()
	{
	    ContentValues values = new ContentValues();
        
        try {           
            byte[] passwordBytes = password.getText().toString().getBytes("UTF-8");            
            Cipher cipher = Cipher.getInstance("AES");            
            cipher.init(Cipher.ENCRYPT_MODE, AuthenticationController.CREDENTIALS_KEY);
    
            values.put("email", email.getText().toString());
            values.put("password", cipher.doFinal(passwordBytes));
            values.put("status", 0);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
      
        // Runs after the try block in every case, so if encryption throws, the row holds only the
        // values put before the failure.
        getContentResolver().insert(CredentialsProvider.CONTENT_URI, values);
	}
	
    @SuppressWarnings("unused")
	public long date_to_milliSeconds(int day,int month, int year)
    {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0, 0);
        return c.getTimeInMillis();
    }	
    
	private class CountryLoader extends AsyncTask<Void, Void, List<Country>>{
		
		/**
		 * Read on the background thread and used in onPostExecute to preselect the user's country.
		 */
		String simCountryCode = null;

		@Override
		protected List<Country> doInBackground(Void... params) 
		{
			simCountryCode = obtainLocationFromSIM();
			
			try {
				// If the fetch throws, countries keeps its earlier value, which on first load is
				// the empty list, and onPostExecute then shows the connectivity toast.
				SocioMallRegisterActivity.this.countries = DataFetcher.getInstance().getAllCountries(SocioMallRegisterActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return SocioMallRegisterActivity.this.countries;
		}
		
		@Override
		protected void onPostExecute(List<Country> countriesArray) 
		{
			int i = -1;
			
            for (Country country : countriesArray)
            {
            	SocioMallRegisterActivity.this.countryNames.add(country.getName());
            	
            	// Codes are compared upper-cased on both sides, so a lowercase SIM code matches.
            	// If several codes match, the last one wins; with no match i stays -1.
            	if (simCountryCode != null && simCountryCode.toUpperCase().equals(country.getCode().toUpperCase()))
            		i = SocioMallRegisterActivity.this.countryNames.size() - 1;
            }
            
            ArrayAdapter<String> adapter = 
                    new ArrayAdapter<String>(
                            getApplicationContext(),
                            android.R.layout.simple_spinner_item,
                            SocioMallRegisterActivity.this.countryNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SocioMallRegisterActivity.this.country.setAdapter(adapter);	
            SocioMallRegisterActivity.this.country.setSelection(i);
            
            if (countriesArray.isEmpty())
            	Toast.makeText(SocioMallRegisterActivity.this, 
            			R.string.connectivity_error, Toast.LENGTH_LONG).show();
		}
	}
	
	private class InsertInstalledAppsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Every failure, including errors, is only printed, so a failed lookup never
				// reaches the user.
				initDatabase(SocioMallRegisterActivity.this);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			catch (Throwable e1)
			{
				e1.printStackTrace();
			}
			
			return null;
		}
	}
	
	private void initDatabase(Context context) throws URISyntaxException,
			JSONException, Exception, Throwable
	{
		// Flag 0 asks for basic package info only; each package then gets its own DataFetcher
		// lookup, and only the first result is used.
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);
		
		for (PackageInfo packageInfo : packages)
		{
			List<Application> result = DataFetcher.getInstance()
					.getAppForPackage(context, packageInfo.packageName);
			
			if (!result.isEmpty())
			{
				Application appInstalled = result.get(0);
				
				ContentValues value = new ContentValues();
				// The row pairs the server's application id with the local package name; packages
				// the server does not know are skipped.
				value.put("_id", appInstalled.getId());
				value.put("package", packageInfo.packageName);

				getContentResolver().insert(ApplicationsProvider.CONTENT_URI,
						value);
			}
		}
	}
	
	private String obtainLocationFromSIM()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		// Returns the SIM's ISO country code; CountryLoader upper-cases it before comparing.
		return telephonyManager.getSimCountryIso();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// getRepeatCount() == 0 reacts only to the first press, not to a key held down. The event
		// still goes to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
             finish();
             
             startActivity(new Intent(SocioMallRegisterActivity.this, LoginActivity.class));
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean isOlderThanMinAge(Date date){
		// Subtracts MIN_AGE years from the current moment. Because a picked date falls at
		// midnight, someone born exactly 13 years ago today passes, while someone turning 13
		// tomorrow fails.
		Date beforeMinAge = Calendar.getInstance().getTime();
		
		beforeMinAge.setYear(beforeMinAge.getYear() - MIN_AGE);
		return date.before(beforeMinAge);
	}
	
}
