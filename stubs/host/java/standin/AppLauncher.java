package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on this machine as a user's phone would, under Robolectric (the app's host here).
 * The recorder stand-in is switched on next to the phone, the stand-in server is started, the
 * manifest's launcher activity is started through the app's real classes, the user allows the
 * permissions it asks for, and each screen the app opens is started in turn. What each screen shows
 * is printed. Run it with the README's start command:
 * <pre>mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * Tests use {@link #launch()} and {@link #follow(Activity)} to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * Starts the stand-ins and the launcher activity named in the manifest, answers its permission
     * request with "allow", and returns it shown.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStandIn.start();
        MediaStandIn.install();
        RecorderStandIn.attach();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        allowPermissions(activity);
        startServices();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Android creates a service the app binds with BIND_AUTO_CREATE; Robolectric only records the
     * request. Each recorded service is created and bound here, as the system would.
     */
    private static void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, intent).create().bind());
        }
    }

    /** Ends what launch() started: the app's services, the recorder and the server. */
    public static void shutdown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        RecorderStandIn.detach();
        ServerStandIn.stop();
    }

    /** The user taps "allow": every permission of the manifest is granted and the answer delivered. */
    private static void allowPermissions(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Starts the screen that the given one asked Android to open, or returns null if none. */
    public static Activity follow(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees under the view, in layout order (hints stand for empty fields). */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view laid out to no size shows nothing either (a control's word whose control is hidden).
        if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0)) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 || !(tv instanceof EditText) ? tv.getText() : tv.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The main screen's page fragment at the given position of its ViewPager. */
    public static Fragment page(FragmentActivity main, int position) {
        ViewPager pager = main.findViewById(com.caltadex.philips.vtr5103.R.id.viewpager);
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private static void print(String title, Activity activity) {
        System.out.println("=== " + title + " (" + activity.getClass().getSimpleName() + ")");
        System.out.println("    " + visibleTexts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("    dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printPages(FragmentActivity main) {
        BottomNavigationView nav = main.findViewById(com.caltadex.philips.vtr5103.R.id.bottomnavigationview);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            nav.setSelectedItemId(menu.getItem(i).getItemId());
            ShadowLooper.idleMainLooper();
            Fragment page = page(main, i);
            System.out.println("=== page " + (i + 1) + " \"" + menu.getItem(i).getTitle() + "\" (" + page.getClass().getSimpleName() + ")");
            System.out.println("    " + visibleTexts(page.getView()));
        }
    }

    @After
    public void tearDown() {
        shutdown();
    }

    /** The start: main screen, the scan screen on top, a tap on the recorder, then the four pages. */
    @Test
    public void start() throws Exception {
        final Activity main = launch();
        BottomNavigationView nav = main.findViewById(com.caltadex.philips.vtr5103.R.id.bottomnavigationview);
        System.out.println("=== main screen (" + main.getClass().getSimpleName() + "): " + nav.getMenu().size() + " pages, "
                + visibleTexts(nav));
        final Activity scan = follow(main);
        if (scan == null) {
            printPages((FragmentActivity) main);
            return;
        }
        final ListView list = scan.findViewById(com.caltadex.philips.vtr5103.R.id.bt_list_view);
        RecorderStandIn.waitFor("the recorder in the scan list", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        print("scan screen", scan);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RecorderStandIn.waitFor("the connection", 10000, new RecorderStandIn.Condition() {
            @Override
            public boolean met() {
                return scan.isFinishing();
            }
        });
        System.out.println("=== tapped " + RecorderStandIn.NAME + ": connected, scan screen closed");
        printPages((FragmentActivity) main);
    }
}
