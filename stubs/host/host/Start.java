/*
 * Part of the host (Robolectric), which creates no services: the app's start. It starts the
 * dispatcher stand-in (stubs/dispatcher) on a free port of 127.0.0.1, points the settings at it,
 * creates TaxiService and hands its binder to MainActivity's bindService, launches MainActivity and
 * runs its main looper. Each dispatcher line, from the file named as the first argument or from
 * standard input, goes to the stand-in; then it prints what the screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevo.taxi.driver.timisoara.MainActivity;
import com.velrevo.taxi.driver.timisoara.R;
import com.velrevo.taxi.driver.timisoara.TaxiService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Toast lastToast;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.input", args[0]);
        }
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process dispatcher = new ProcessBuilder("java", "stubs/dispatcher/Dispatcher.java", String.valueOf(port), "sofer", "parola", "101")
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        PrintWriter toDispatcher = new PrintWriter(new OutputStreamWriter(dispatcher.getOutputStream(), StandardCharsets.UTF_8), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", "127.0.0.1").putString("port", String.valueOf(port))
                .putString("username", "sofer").putString("password", "parola").commit();
        ServiceController<TaxiService> service = Robolectric.buildService(TaxiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaxiService.class), service.get().onBind(new Intent()));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = activity.get().findViewById(R.id.textStatus);
        long end = System.currentTimeMillis() + 20000;
        while (!status.getText().toString().startsWith("Conectat (") && System.currentTimeMillis() < end) {
            runLooper(200);
        }
        print("start", activity.get());
        String input = System.getProperty("start.input");
        BufferedReader lines = new BufferedReader(new InputStreamReader(input == null ? System.in : new FileInputStream(input), StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null;) {
            toDispatcher.println(line);
            runLooper(1500);
            print(line, activity.get());
        }
        activity.pause().stop().destroy();
        service.destroy();
        dispatcher.destroy();
    }

    private static void runLooper(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void print(String line, MainActivity activity) {
        StringBuilder out = new StringBuilder("=== after " + line + "\n");
        dump(activity.findViewById(R.id.tabhost), out);
        out.append("\n--- VOCE list:");
        ListView voice = activity.findViewById(R.id.vocelistview);
        for (int i = 0; i < voice.getAdapter().getCount(); i++) {
            out.append("\n  ");
            dump(voice.getAdapter().getView(i, null, voice), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n--- dialog:");
            dump(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.append("\n--- toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println(out.append("\n"));
    }

    /** The texts, [buttons] and <progress/max> bars of the shown views; each list row on a line. */
    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            out.append(view instanceof Button ? "[" + text + "] " : text + " | ");
        } else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() == false) {
            out.append("<" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "> ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (view instanceof AbsListView) {
                    out.append("\n  ");
                }
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
