package gal.tic.gapp.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Jobs6ProbeTest {
    @Test
    public void probe() throws Exception {
        RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = Class.forName("com.squareup.picasso.PicassoProvider").getDeclaredField("context");
        f.setAccessible(true);
        System.out.println("PICASSO CONTEXT=" + f.get(null));
        System.out.println("TT " + RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("gal.tic.gapp.selfservice.threetenabp"));
        System.out.println("PROVIDERS " + RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("gal.tic.gapp.selfservice.com.squareup.picasso"));
        System.out.println("PICASSO CONTEXT2=" + f.get(null));
    }
}
