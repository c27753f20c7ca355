package com.ixtaren.IxtaRenCarWash;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixtaren.IxtaRenCarWash.utilities.AppManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's AppManager for the tests: at a test's end it cancels the requests still in flight, so that
 * their answers are not delivered into the next test.
 */
public class TestAppManager extends AppManager implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        httpRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
