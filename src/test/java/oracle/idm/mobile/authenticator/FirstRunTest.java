/*
 * Walks the first run: a fresh launch opens EulaActivity, tapping accButton and settling leads to
 * OMAActivity, and that screen's texts are printed.
 */
package oracle.idm.mobile.authenticator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import oracle.idm.mobile.authenticator.ui.EulaActivity;
import oracle.idm.mobile.authenticator.ui.OMAActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test
    public void eulaComesFirstThenTheAccountList() {
        AppDriver driver = new AppDriver();
        Activity screen = driver.launch();
        assertEquals(EulaActivity.class, screen.getClass());
        screen.findViewById(R.id.accButton).performClick();
        screen = driver.settle();
        assertEquals(OMAActivity.class, screen.getClass());
        System.out.println(AppDriver.visibleTexts(screen));
        // A second, fresh driver must skip the EULA, so the acceptance has to outlive the first
        // driver.
        assertEquals(OMAActivity.class, new AppDriver().launch().getClass());
    }
}
