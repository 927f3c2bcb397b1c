package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.StartupFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Login screen: password, Google and guest sign-in, school choice, and the startup page buttons.
 * Views are bound in onViewCreated, which runs before onActivityCreated, so listeners and
 * visibility set there act on bound views.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

	public EditText username, password;
	public Button loginButton, guestLoginButton, forgetPasswordButton, technicalSupportButton, aboutButton, googleLogInButton;
	public View mainView;

	//init image button and image views
	public ImageButton ralteToLogo;
	public Spinner selectCustomer = null;
	public ImageView schoolLogo;

	//init boolean control to read whether is Google login or FB login.
	public boolean isGoogleLogin = false, isFacebookLogin = false;

	//init text views
	public TextView loginTitle, retypeDomain;

	//init LinearLayout
	public LinearLayout startupPageButtons;

	//scroll view to change background color
	public ScrollView scrollView;

	//init cusotmerInfo class for getting drodown list etc.
	public CustomerInfo selectedCustomer;

	public List<CustomerInfo> customerList = new ArrayList<CustomerInfo>();

	public GoogleApiClient mGoogleApiClient;
	/**
	 * Request code shared by startActivityForResult in onClick and the check in onActivityResult.
	 * The two must match.
	 */
	public static final int RC_SIGN_IN = 9001;

	public LoginFragment() {
		super();
	}

	public static LoginFragment newInstance(CustomerInfo customerInfo) {
		//create fragment arguments bundle
		Bundle bundle = new Bundle();

		//put customerInfo object inside of bundle
		bundle.putSerializable("selectedCustomer", customerInfo);

		//create a new instance of LoginFragment
		LoginFragment fragment = new LoginFragment();

		//give the args to the instance
		fragment.setArguments(bundle);

		//return the instance
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Screen name for the tracker's following hits.
		tracker.set("&cd", "Login");

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();

		// Built here because onStart and onStop use mGoogleApiClient without a null check, and
		// onActivityCreated always runs before onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addOnConnectionFailedListener(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		loginButton.setOnClickListener(this);
		googleLogInButton.setOnClickListener(this);
		forgetPasswordButton.setOnClickListener(this);
		technicalSupportButton.setOnClickListener(this);
		guestLoginButton.setOnClickListener(this);

		selectedCustomer = CustomerInfo.getDefaultCustomer(getActivity());
		if (selectedCustomer != null) {
			setTitle(selectedCustomer.getName());

			// get schoolcustomer list
			customerList = CustomerInfo.getCustomerList(selectedCustomer.customerID);

			//if user has added school to app, which in customerList begin >1, setup drop down list. otherwise dont show and dont set content
			if (customerList.size() > 1)
				setupCustomerSelect();

			if (selectedCustomer.customerLogo != null && !selectedCustomer.customerLogo.isEmpty()) {
				DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
				optionsBuilder.cacheInMemory(true);
				optionsBuilder.cacheOnDisk(true);
				optionsBuilder.considerExifParams(true);
				ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getActivity(), selectedCustomer.customerLogo), schoolLogo, optionsBuilder.build());
			}

			//stay school team logo if showRalteToLogo boolent is true, otherewsie hide
			if (!selectedCustomer.showRalteToLogo)
				ralteToLogo.setVisibility(View.GONE);
			else
				ralteToLogo.setOnClickListener(this);

			//stay about button if showAboutButtonInApp boolent is true, otherewsie hide
			if (!selectedCustomer.showAboutButtonInApp)
				aboutButton.setVisibility(View.GONE);
			else
				aboutButton.setOnClickListener(this);

			//if customer have 2 or more schools added, show AppName, if it only has 1, show original school name
			if (customerList.size() > 1)
				loginTitle.setText(selectedCustomer.getAppName());
			else
				loginTitle.setText(selectedCustomer.getName());

			//set background color to what coming from API
			scrollView.setBackgroundColor(UIHelpers.getColorFromString(selectedCustomer.loginPageColor));

			//if allowResetPassword, allowForgetPassword or allowGuestLogin is true, show button
			if (selectedCustomer.allowResetPassword)
				forgetPasswordButton.setVisibility(View.VISIBLE);
			// Both flags show the same button. onClick opens ForgetPasswordFragment when
			// allowForgetPassword is set, and ResetPasswordFragment otherwise.
			if (selectedCustomer.allowForgetPassword) {
				forgetPasswordButton.setVisibility(View.VISIBLE);
				technicalSupportButton.setVisibility(View.VISIBLE);
			}
			if (selectedCustomer.allowGuestLogin) {
				guestLoginButton.setVisibility(View.VISIBLE);
				// skip login page
				if (selectedCustomer.skipLoginPage) {
					mainView.setVisibility(View.INVISIBLE);
					guestLogin();
				}
			}
			if (selectedCustomer.allowGoogleLogin)
				googleLogInButton.setVisibility(View.VISIBLE);
		}

		// if the first customer's login page type is 3, show retype domain button
		if (CustomerInfo.getFirstCustomer().loginPageType == 3) {
			retypeDomain.setVisibility(View.VISIBLE);
			retypeDomain.setOnClickListener(this);
		} else {
			retypeDomain.setVisibility(View.GONE);
		}

		// Buttons are built on both failure and success, so pages already held by StartupPage
		// still show. Both paths post to the UI thread because setupStartupPageButtons changes
		// views.
		APIHttpClient.getJsonObject("/api/getStartupPages", new AppManager.StartupPagesCallback(new AppManager.CompletionCallback() {
			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupStartupPageButtons();
					}
				});
			}

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupStartupPageButtons();
					}
				});
			}
		}));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SchooLinkLog", "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			handleSignInResult(result);
		}
	}

	private void handleSignInResult(GoogleSignInResult result) {
		// A null result re-enables the Google button and clears isGoogleLogin, so a later password
		// login is not treated as a Google one.
		if (result == null) {
			googleLogInButton.setEnabled(true);
			isGoogleLogin = false;
			return;
		}
		Log.d("SchooLinkLog", "handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) {
			// Signed in successfully, log in with the ID token.
			GoogleSignInAccount acct = result.getSignInAccount();

			// The button stays disabled while the request is in flight. login's failure path
			// enables it again.
			googleLogInButton.setEnabled(false);
			isGoogleLogin = true;

			showProgress();

			String idToken = acct.getIdToken();

			// The ID token is posted as "idToken" to the same login() used for passwords.
			Map<String, String> params = new WeakHashMap<>();
			params.put("idToken", idToken);

			login("/api/googleLogin", params);

		} else {
			// Sign-in failed, sign out of the client.
			Log.d("SchooLinkLog", "handleSignInResult:" + result.getStatus());
			if (mGoogleApiClient.isConnected()) {
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Google APIs (including Sign-In) are not available.
		Log.d("SchooLinkLog", "onConnectionFailed:" + connectionResult);

		UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}

	@Override
	public void onStop() {
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();

		super.onStop();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mainView = view;

		//bind views from layout, not code
		scrollView = view.findViewById(R.id.loginContainer);
		startupPageButtons = view.findViewById(R.id.startupPageButtons);
		schoolLogo = view.findViewById(R.id.schoolLogo);
		ralteToLogo = view.findViewById(R.id.ralteToLogo);
		loginTitle = view.findViewById(R.id.loginTitle);
		username = view.findViewById(R.id.username);
		password = view.findViewById(R.id.password);
		loginButton = view.findViewById(R.id.loginButton);
		googleLogInButton = view.findViewById(R.id.googleLogInButton);
		forgetPasswordButton = view.findViewById(R.id.forgetPasswordButton);
		technicalSupportButton = view.findViewById(R.id.technicalSupportButton);
		guestLoginButton = view.findViewById(R.id.guestLoginButton);
		aboutButton = view.findViewById(R.id.aboutButton);
		retypeDomain = view.findViewById(R.id.retypeDomain);

		UIHelpers.setButtonStyle(loginButton, getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onActivityCreated, so this app_name title replaces the customer name
		// set there.
		this.setTitle(R.string.app_name);
		disableSlidingMenu();
	}

	/**
	 * Nothing extra is saved. Views and customer data are rebuilt in onViewCreated and
	 * onActivityCreated.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	//display school drop down list
	public void setupCustomerSelect() {

		// Called only from onActivityCreated, after the view exists, so getView() is not null
		// here.
		selectCustomer = getView().findViewById(R.id.selectCustomer);

		selectCustomer.setVisibility(View.VISIBLE);
		selectCustomer.setBackgroundColor(UIHelpers.getTopBarColor(getContext()));

		// Row 0 is a "select school" prompt, so every later row is shifted by one. Example: 3
		// schools give getCount() 4, and row 2 shows customerList.get(1).
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.ui_spinner_item) {

			@Override
			public String getItem(int position) {
				if (position == 0)
					return getString(R.string.login_fragment_select_school);
				return customerList.get(position - 1).getName();
			}

			@Override
			public int getCount() {
				return customerList.size() + 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = view.findViewById(android.R.id.text1);

				textView.setHintTextColor(UIHelpers.getTopBarTextColor(getContext()));
				textView.setTextColor(UIHelpers.getTopBarTextColor(getContext()));

				if (position == 0) {
					// The prompt row shows empty text with the prompt as a hint, centred, in the
					// top bar hint colour. Real rows are left-aligned.
					textView.setText("");
					textView.setHint(getItem(position));
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					textView.setGravity(Gravity.LEFT);
				}
				return view;
			}
		};

		adapter.setDropDownViewResource(R.layout.ui_spinner_dropdown_item);
		selectCustomer.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.loginButton)
			normalLogin();
		else if (id == R.id.googleLogInButton) {
			if (mGoogleApiClient.isConnected())
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);

			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		} else if (id == R.id.forgetPasswordButton) {
			// If neither flag is set, the click does nothing.
			if (selectedCustomer.allowForgetPassword)
				pushFragment(new ForgetPasswordFragment());
			else if (selectedCustomer.allowResetPassword)
				pushFragment(new ResetPasswordFragment());
		} else if (id == R.id.technicalSupportButton)
			pushFragment(new TechnicalSupportFragment());
		else if (id == R.id.guestLoginButton)
			guestLogin();
		else if (id == R.id.aboutButton)
			pushFragment(new AboutSchoolFragment());
		else if (id == R.id.ralteToLogo) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example"));
			startActivity(intent);
		} else if (id == R.id.retypeDomain) {
			// Clears the extra customers, then the stored default ID (set to 0), then the
			// in-memory default, before returning to StartupFragment to pick a domain again.
			CustomerInfo.clearExtraCustomers();
			CustomerInfo.setDefaultCustomerID(getActivity(), 0);
			application.customerInfo = null;
			switchFragment(new StartupFragment());
		}
	}

	public void normalLogin() {
		// The spinner exists only when more than one school was listed. Row 0 is the prompt, so it
		// blocks login; any other row maps to customerList[position - 1].
		if (selectCustomer != null) {
			if (selectCustomer.getSelectedItemPosition() == 0) {
				UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.login_fragment_select_school_message, new Runnable() {
					@Override
					public void run() {
						selectCustomer.requestFocus();
					}
				});
				return;
			}
			// This local shadows the field. The field keeps the customer loaded in
			// onActivityCreated, and login's failure path restores that customer's ID as the
			// default. After a login, the checks read application.customerInfo, the chosen one.
			CustomerInfo selectedCustomer = customerList.get(selectCustomer.getSelectedItemPosition() - 1);
			CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
		}

		//disable the button
		loginButton.setEnabled(false);

		//display progress indicator
		showProgress();

		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("username", username.getText().toString());
		// Only the password goes through APIHelper.encodePassword. The username is sent as typed.
		params.put("password", APIHelper.encodePassword(password.getText().toString()));

		login("/api/userLogin", params);
	}

	/**
	 * Used by the guest button and by skipLoginPage. Only loginButton is disabled here.
	 */
	public void guestLogin() {
		//disable the button
		loginButton.setEnabled(false);

		//display progress indicator
		showProgress();

		Map<String, String> params = new WeakHashMap<String, String>();
		params.put("deviceType", SystemHelper.getDeviceType(getActivity()));
		APIHttpClient.post("/api/guestUserLogin", params, new APIHttpClient.FutureCallback() {

			@Override
			public void onException(int callbackID, Exception exception) {
				//print error
				exception.printStackTrace();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//show error message dialog

						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

						//enable the login button
						loginButton.setEnabled(true);

						//hide progress
						hideProgress();

						//reset default customer
						CustomerInfo.setDefaultCustomerID(getActivity(), 0);
					}
				});
			}

			@Override
			public void onGetData(int callbackID, final Object data) {

				final JsonObject json = (JsonObject) data;

				final AppManager.CompletionCallback checkLoginStatus = new AppManager.CompletionCallback() {
					@Override
					public void onFailure() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
								loginButton.setEnabled(true);
								hideProgress();
							}
						});
					}

					@Override
					public void onSuccess() {
						checkLoginStatus(json);
					}
				};

				//update application status
				AppManager.fetchCustomerInfo(application, checkLoginStatus);
			}
		});
	}

	/**
	 * Shared by password and Google login. Failure sends a "Login"/"Result" event with value 0,
	 * and success in checkLoginStatus sends value 1.
	 */
	public void login(String url, Map<String, String> params) {
		APIHttpClient.post(url, params, new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int callbackID, Exception exception) {
				tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(0).build());
				if (isGoogleLogin) {
					if (mGoogleApiClient.isConnected()) {
						Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback() {
							@Override
							public void onResult(@NonNull Result result) {
								if (!mGoogleApiClient.isConnected())
									mGoogleApiClient.connect();
							}
						});
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//show error message dialog

						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

						//enable the login button
						loginButton.setEnabled(true);
						googleLogInButton.setEnabled(true);
						// Both login-type flags are cleared so the change-password check in
						// getMessageTypes does not see stale values.
						isGoogleLogin = false;
						isFacebookLogin = false;
						//hide progress
						hideProgress();

						// Override point, called after the failure UI has been reset.
						onLoginFailed();

						//reset default customer
						CustomerInfo.setDefaultCustomerID(application, selectedCustomer.customerID);
					}
				});

			}

			@Override
			public void onGetData(int callbackID, final Object data) {
				final JsonObject json = (JsonObject) data;

				checkLoginStatus(json);

				if (isGoogleLogin && mGoogleApiClient.isConnected()) {
					Auth.GoogleSignInApi.signOut(mGoogleApiClient);
				}
			}
		});
	}

	/**
	 * Expects a "success" member. On success, "data" must hold "user" and "relatedUsers".
	 */
	public void checkLoginStatus(final JsonObject json) {
		// check login success or not
		if (json.get("success").getAsBoolean()) {

			tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(1).build());

			//init the user object
			JsonObject data = json.getAsJsonObject("data");
			AppUser user = AppUser.createOrUpdateUser(data.getAsJsonObject("user"), true);

			//related users list
			JsonArray otherUsersJSONArray = data.getAsJsonArray("relatedUsers");

			// A user whose user tab is hidden and who has no related users has nothing to show.
			// The user just created is deleted and the login is rejected.
			if (user.hideUserTab() && otherUsersJSONArray.size() == 0) {

				//delete the user
				user.delete();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_error_title, R.string.login_fragment_error_message, null);

						//enable the login button
						loginButton.setEnabled(true);
						googleLogInButton.setEnabled(true);
						isGoogleLogin = false;
						isFacebookLogin = false;

						//hide progress
						hideProgress();
					}
				});
			} else {
				//set default customer obj in application class
				application.customerInfo = CustomerInfo.getDefaultCustomer(getContext());

				AppManager.checkAppPolicies(application, getActivity());

				// handle relatedUsers list
				AppUser.handleJSONArray(otherUsersJSONArray);

				//store device udid, or register the device if necessary
				if (json.has("device")) {
					JsonObject deviceJSONObj = json.get("device").getAsJsonObject();
					// The udid from the response is stored under "udid", and the local
					// registration check below is skipped.
					PreferenceHelper.getSharedPreferences(getActivity()).edit().putString("udid", deviceJSONObj.get("udid").getAsString()).apply();
					afterRegisterDevice();
				} else {
					boolean doesDeviceExist = false;

					// A stored udid means the device is already registered, so only the token
					// update runs.
					if (SystemHelper.getUdid(getActivity()) != null) {
						doesDeviceExist = true;
					}

					if (!doesDeviceExist) {
						// If registration fails, the token update is skipped, but menu items are
						// still fetched.
						AppManager.registerUserDevice(getActivity(), new AppManager.CompletionCallback() {
							@Override
							public void onFailure() {
								getAppMenuItems();
							}

							@Override
							public void onSuccess() {
								afterRegisterDevice();
							}
						});
					} else {
						afterRegisterDevice();
					}
				}
			}
		} else {
			tracker.send(new HitBuilders.EventBuilder().set("&ec", "Login").set("&ea", "Result").setValue(0).build());

			//print error
			Log.e("SchooLinkLog", json.toString());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//show error message dialog
					UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);

					//enable the login button
					loginButton.setEnabled(true);
					googleLogInButton.setEnabled(true);
					isGoogleLogin = false;
					isFacebookLogin = false;

					//hide progress
					hideProgress();
				}
			});
		}
	}

	// update the device token, then get app menu items
	public void afterRegisterDevice() {
		String udid = SystemHelper.getUdid(getActivity());
		// Null when no "gcm-token" has been stored yet. It is passed on as it is.
		String gcmToken = PreferenceHelper.getSharedPreferences(getActivity()).getString("gcm-token", null);

		AppManager.updateUserDevice(getActivity(), udid, gcmToken);

		// processing menuItems
		getAppMenuItems();
	}

	// get appMenuItems, for user to select
	public void getAppMenuItems() {

		// Message types load whether or not the menu sync succeeds. App modules are fetched only
		// on success.
		AppManager.CompletionCallback completionCallback = new AppManager.CompletionCallback() {
			@Override
			public void onFailure() {
				// get messageTypes in login after syncing menuItems
				getMessageTypes();
			}

			@Override
			public void onSuccess() {
				// get messageTypes in login after syncing menuItems
				getMessageTypes();
				AppManager.fetchPages(null);
			}
		};

		RestClient.get("/rest/appMenuItems", new AppManager.AppMenuItemsCallback(completionCallback));
	}

	public void getMessageTypes() {
		APIHttpClient.getJsonObject("/api/getMessageTypes", new APIHttpClient.FutureCallback() {
			@Override
			public void onException(int callbackID, Exception exception) {
				// print error
				exception.printStackTrace();
				// the user is logged in; the landing loads without the message types
				hideProgress();
				goToLanding();
			}

			@Override
			public void onGetData(int callbackID, Object data) {
				// Expects a "data" array in the response.
				JsonArray messageTypeJsonArray = ((JsonObject) data).get("data").getAsJsonArray();

				//load message types
				MessageTypes.handleJsonArray(messageTypeJsonArray);

				//load messages
				((MainActivity) getActivity()).fetchMessages(false);

				//close the on-screen keyboard
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the password field's window token, which belongs to this fragment's window.
				inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

				//hide progress
				hideProgress();

				//notify PushBootReceiver
				Intent pushBootReceiverIntent = new Intent(getActivity(), PushBootReceiver.class);
				// Explicit broadcast to PushBootReceiver after login completes.
				getActivity().sendBroadcast(pushBootReceiverIntent);

				//check logined user whether is GuestUser or not
				if (AppUser.getDefaultUser().isGuest) {

					//check hasSendMessageModule, if it is, jump to landing page directly
					if (application.customerInfo.hasSendMessageModule()) {
						goToLanding();
					} else {
						//get app modules
						AppManager.fetchPages(new AppManager.CompletionCallback() {
							@Override
							public void onFailure() {
								goToLanding();
							}

							@Override
							public void onSuccess() {
								goToLanding();
							}
						});
					}
				} else if (!isGoogleLogin && !isFacebookLogin && application.customerInfo.changePasswordOnLogin && application.customerInfo.allowChangePassword && AppUser.getDefaultUser().canChangePassword()) {
					//user has to change the password on login
					ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
					changePasswordFragment.forceChangePassword = true;
					switchFragment(changePasswordFragment);
				} else {
					goToLanding();
				}
			}
		});
	}

	public void setupStartupPageButtons() {
		// Cleared first because this runs on each startup page callback, so buttons are not
		// duplicated.
		startupPageButtons.removeAllViews();

		int buttonWidth = UIHelpers.dpToPixels(getActivity(), 180);
		int buttonMargin = UIHelpers.dpToPixels(getActivity(), 15);

		List<StartupPage> startupPages = StartupPage.findAllPages();

		for (int i = 0; i < startupPages.size(); i++) {
			final StartupPage page = startupPages.get(i);

			//create layout params
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

			// margins
			layoutParams.topMargin = buttonMargin;
			// Every button gets a top margin, and only the last also gets a bottom one, so each
			// gap is 15dp. Example: 3 buttons give 15dp above, between each pair, and below the
			// last.
			layoutParams.bottomMargin = i == startupPages.size() - 1 ? buttonMargin : 0;

			//alignment
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

			//create button
			Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.button_login_page, null);

			//button text
			button.setText(page.getPageTitle());

			//text color
			button.setTextColor(UIHelpers.getColorFromString(page.textColor));

			//button background color
			button.setBackgroundColor(UIHelpers.getColorFromString(page.buttonColor));

			//button click event
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					//check wheter the page has sub pages
					List<StartupPage> subPages = StartupPage.findSubPages(page.pageID);

					// A page with sub pages opens a list keyed "parentPageID". A leaf opens in the
					// browser or in-app keyed "pageID", depending on openInApp.
					if (subPages.size() > 0) {
						//create Startuppage fragment and push on screen
						StartupPageListFragment fragment = new StartupPageListFragment();

						//create bundle/arguments to pass in the pageID
						Bundle bundle = new Bundle();
						bundle.putInt("parentPageID", page.pageID);

						//set the arguments on the fragment
						fragment.setArguments(bundle);

						//push fragment on screen
						pushFragment(fragment);
					} else {
						if (!page.openInApp) {
							//open external link by browser
							Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink()));
							startActivity(webIntent);
						} else {
							//create Startuppage fragment and push on screen
							StartupPageFragment fragment = new StartupPageFragment();

							//create bundle/arguments to pass in the pageID
							Bundle bundle = new Bundle();
							bundle.putInt("pageID", page.pageID);

							//set the arguments on the fragment
							fragment.setArguments(bundle);

							//push fragment on screen
							pushFragment(fragment);
						}
					}
				}
			});

			//add button to the linearlayout
			startupPageButtons.addView(button, layoutParams);
		}
	}

	public void updateUserDevices() {

	}

	/**
	 * Empty by default so that an override can react to a failed login() call.
	 */
	public void onLoginFailed() {
		//empty method, default login fragment need not do anything

	}
}
