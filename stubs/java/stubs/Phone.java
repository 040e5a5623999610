package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone, which can't be had here: under Robolectric it starts the app's launcher
 * activity from the manifest and plays Android's part around it (the activity stack, other apps,
 * the permission dialog, the location, the push service, the WebView's page loads). It takes one
 * command at a time and, once the app has settled, answers with what the screen shows.
 */
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> events = new ArrayList<>();
    private final Map<WebView, String> pagesLoaded = new HashMap<>();
    private int toastsSeen;
    private int notificationsSeen;
    private int pushes;
    private ShadowActivity.PermissionsRequest answered;

    public Phone() throws IOException {
        CruiseServer.start();
    }

    /** Opens the launcher activity that the manifest names. */
    public String start() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens what an intent names, as a tap on a notification in the tray would. */
    public String start(Intent intent) {
        launch(intent);
        return settle();
    }

    public String command(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": tap(arg); break;
            case "back": if (!stack.isEmpty()) top().onBackPressed(); break;
            case "link": link(arg); break;
            case "refresh": refresh(); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "location": location(arg.split("\\s+")); break;
            case "grant": answerPermission(true); break;
            case "deny": answerPermission(false); break;
            case "push": push(arg); break;
            case "shot": shot(arg); break;
            default: return "commands: tap <text|id>, back, link <url>, refresh, wait <ms>, location <lat> <lon>, grant, deny, push <text>, shot <file.png>, quit";
        }
        return settle();
    }

    public Activity top() {
        return stack.peek().get();
    }

    // ---- the activity stack ----

    private void launch(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return; // the system's permission dialog, shown by screen() until grant or deny
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            events.add("intent to another app: " + intent.getAction() + " " + intent.getData());
            return;
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (ActivityController<? extends Activity> c : stack) {
                    if (c.get().getClass().getName().equals(info.name)) {
                        while (stack.peek() != c)
                            stack.pop().pause().stop().destroy();
                        c.newIntent(intent).restart().resume();
                        return;
                    }
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            if (!stack.isEmpty())
                stack.peek().pause();
            // the window is laid out before any answer from the network can arrive
            ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible();
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(created.get().getWindow().getDecorView(), "getViewRootImpl"), "doTraversal");
            created.resume().topActivityResumed(true);
            if (!stack.isEmpty())
                stack.peek().stop();
            stack.push(created);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app asked to start and removes what it finished; true when anything moved. */
    private boolean followActivities() {
        boolean moved = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            launch(next);
            moved = true;
        }
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                boolean wasTop = c == stack.peek();
                it.remove();
                (wasTop ? c.pause().stop() : c).destroy();
                if (wasTop && !stack.isEmpty())
                    stack.peek().restart().resume();
                moved = true;
            }
        }
        return moved;
    }

    /** Runs the app until its background calls are answered and the main looper is idle. */
    private String settle() {
        int quiet = 0;
        for (int round = 0; (round < 20 || quiet < 3) && round < 600 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            busy |= followActivities();
            busy |= loadPages();
            drawFrame();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return screen();
    }

    /** The display draws the window, which is what moves scrolls and drawers along. */
    private void drawFrame() {
        View decor = stack.isEmpty() ? null : top().getWindow().getDecorView();
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0)
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    // ---- the WebView: a URL it is given loads, then its client hears that the page started and finished ----

    private boolean loadPages() {
        boolean loaded = false;
        for (WebView web : views(WebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(pagesLoaded.get(web))) {
                pagesLoaded.put(web, url);
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                loaded = true;
            }
        }
        return loaded;
    }

    private void link(String url) {
        WebView web = views(WebView.class).get(0);
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
            web.loadUrl(url);
    }

    // ---- touches ----

    private void tap(String target) {
        for (Dialog dialog : shownDialogs()) {
            if (dialog instanceof AlertDialog) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    TextView button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.isShown() && target.equalsIgnoreCase(button.getText().toString())) {
                        button.performClick();
                        return;
                    }
                }
            }
        }
        for (Notification n : notifications()) {
            if (target.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                launch(shadowOf(n.contentIntent).getSavedIntent());
                return;
            }
        }
        View v = find(target);
        // a row past a list's edge: the finger scrolls the lists on screen until it is laid out
        for (AbsListView list : views(AbsListView.class))
            for (int direction : new int[]{1, -1})
                while (v == null && list.canScrollList(direction)) {
                    list.scrollListBy(direction * list.getHeight() / 2);
                    v = find(target);
                }
        if (v == null)
            throw new IllegalArgumentException("nothing to tap: " + target);
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            if (row.isClickable()) {
                row.performClick();
                return;
            }
        }
        touch(v);
    }

    private View find(String target) {
        for (View v : views(View.class)) {
            boolean byText = v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString());
            if (byText || target.equals(idName(v)))
                return v;
        }
        return null;
    }

    /** A finger down and up on the middle of the view, for views that listen to touches. */
    private static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void refresh() throws ReflectiveOperationException {
        SwipeRefreshLayout layout = views(SwipeRefreshLayout.class).get(0);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    // ---- the system around the app ----

    private void location(String[] latLon) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The system's permission dialog, while one is open: the app pauses, hears the answer, and resumes. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = permissionDialog();
        if (request == null)
            throw new IllegalStateException("no permission dialog");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (granted)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        else
            shadowOf(app).denyPermissions(request.requestedPermissions);
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        stack.peek().pause();
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stack.peek().resume();
    }

    private ShadowActivity.PermissionsRequest permissionDialog() {
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** The push service: delivers a message to the app's messaging service that the manifest names. */
    private void push(String text) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        pushes++;
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .setMessageId("m" + pushes).addData("id", String.valueOf(1000 + pushes)).addData("testo", text).build());
    }

    private void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.add("saved " + file);
    }

    // ---- what the screen shows ----

    public String screen() {
        StringBuilder out = new StringBuilder("== " + (stack.isEmpty() ? "no activity" : top().getClass().getSimpleName()) + "\n");
        if (!stack.isEmpty())
            dump(top().getWindow().getDecorView(), out, "");
        for (Dialog dialog : shownDialogs()) {
            out.append("dialog: ");
            if (dialog instanceof AlertDialog) {
                out.append(shadowOf((AlertDialog) dialog).getMessage());
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    TextView button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.isShown())
                        out.append(" [").append(button.getText()).append(']');
                }
            }
            out.append('\n');
        }
        if (permissionDialog() != null)
            out.append("permission dialog: ").append(String.join(", ", permissionDialog().requestedPermissions)).append(" [grant] [deny]\n");
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        List<Notification> posted = notifications();
        for (Notification n : posted.subList(Math.min(notificationsSeen, posted.size()), posted.size()))
            out.append("notification on ").append(n.getChannelId()).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        notificationsSeen = posted.size();
        for (String event : events)
            out.append(event).append('\n');
        events.clear();
        return out.toString();
    }

    private void dump(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE || hiddenDrawer(v))
            return;
        String id = idName(v);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent).append(((TextView) v).getText()).append(v.isClickable() && id != null ? "  [" + id + "]" : "").append('\n');
        else if (v.isClickable() && id != null)
            out.append(indent).append('[').append(id).append("]\n");
        if (v instanceof WebView)
            page((WebView) v, out, indent);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            AbsListView list = v instanceof AbsListView ? (AbsListView) v : null;
            if (list != null && list.getFirstVisiblePosition() > 0)
                out.append(indent).append("- (").append(list.getFirstVisiblePosition()).append(" more rows above)\n");
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), out, v instanceof AdapterView ? indent + "- " : indent);
            if (list != null && list.getLastVisiblePosition() < list.getCount() - 1)
                out.append(indent).append("- (").append(list.getCount() - 1 - list.getLastVisiblePosition()).append(" more rows below)\n");
        }
    }

    private static boolean hiddenDrawer(View v) {
        return v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) v.getParent()).isDrawerVisible(v);
    }

    /** What the web view shows: its URL or HTML, as text, with the links in it. */
    private static void page(WebView web, StringBuilder out, String indent) {
        ShadowWebView shadow = shadowOf(web);
        String html;
        if (shadow.getLastLoadDataWithBaseURL() != null && shadow.getLastLoadedUrl() == null) {
            html = shadow.getLastLoadDataWithBaseURL().data;
            out.append(indent).append("web page (html):\n");
        } else if (shadow.getLastLoadedUrl() != null) {
            out.append(indent).append("web page: ").append(shadow.getLastLoadedUrl()).append('\n');
            try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                html = "";
            }
        } else {
            return;
        }
        out.append(indent).append("  ").append(html.replaceAll("data:image/png;base64,[A-Za-z0-9+/=\\s]+", "inline png")
                .replaceAll("<img src=\"([^\"]*)\"[^>]*>", "[image $1] ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (links.find())
            out.append(indent).append("  link ").append(links.group(1).replace("&amp;", "&")).append('\n');
    }

    private String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        if (!stack.isEmpty())
            collect(top().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (!v.isShown() || hiddenDrawer(v))
            return;
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** The dialogs showing over the activity on top: those of the others are behind it or closed with them. */
    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && !stack.isEmpty() && owner == top())
                shown.add(dialog);
        }
        return shown;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
