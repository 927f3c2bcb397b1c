/*
 * Starts the app with nothing stored and checks that it fetches the customer info from the local
 * SchoolServer and shows a LoginFragment set up for that customer: a picker because two
 * sub-customers exist, guest login shown and Google login hidden.
 */
package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertEquals;

import android.view.View;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Start on the default data: customer info fetched, login screen styled for that school. */
    @Test
    public void startShowsTheSchoolsLoginScreen() throws Exception {
        // The returned server is not needed here; starting it is what points the app's domains at
        // it.
        TestSupport.server();
        MainActivity activity = TestSupport.launch();
        LoginFragment login = TestSupport.waitFor(activity, LoginFragment.class);
        // Two sub-schools are stored, so the title is the app name and the picker shows.
        assertEquals("Harbour View Schools", login.loginTitle.getText().toString());
        assertEquals(View.VISIBLE, login.selectCustomer.getVisibility());
        assertEquals(View.VISIBLE, login.guestLoginButton.getVisibility());
        assertEquals(View.GONE, login.googleLogInButton.getVisibility());
    }
}
