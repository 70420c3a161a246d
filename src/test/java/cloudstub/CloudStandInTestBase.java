package cloudstub;

import com.vise.xsnow.http.ViseHttp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests run against the cloud stand-in: started for the test class and stopped after it,
 * with ViseHttp.mPath (static, leaks between tests) cleared around each test.
 */
public abstract class CloudStandInTestBase {

    protected static CloudState cloud;

    @BeforeClass
    public static void startCloud() {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudStandIn.stop();
    }

    @Before
    @After
    public void resetPath() {
        ViseHttp.mPath = "";
    }
}
