/*
 * Runs ExampleActivity's whole chain under Robolectric and plays the parts of the network, the
 * services and the user. It serves a store that holds the item and a content folder of three
 * seeded random files plus their list.json. It also sets the activity's static settings and
 * registers each download service's binder so that bindService reaches it. The loop then
 * alternates short sleeps, which give worker threads time, with advancing the main looper, and
 * answers every new question dialog with its positive button. The loop ends when done is set or 60
 * seconds pass. Finally the run prints any opened page, each downloaded file with its size, and
 * the outcome.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;
import stubs.ContentServer;
import stubs.StoreServer;

/**
 * Runs ExampleActivity under Robolectric, doing the host's part: the stand-in servers on 127.0.0.1,
 * the services and their binders, the main looper, the device's free space. The user answers the
 * first button of each question. Prints what the app logs and each dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to the console.
        ShadowLog.stream = System.out;
        StoreServer store = new StoreServer();
        store.pointIabApi();
        store.addItem(ExampleActivity.ITEM_ID, "追加ステージ", 300);
        File content = Files.createTempDirectory("content").toFile();
        StringBuilder list = new StringBuilder("{\"files\":[");
        for (int i = 1; i <= 3; i++) {
            // The files are 20000, 40000 and 60000 bytes; seeding Random with i gives the same
            // bytes on every run.
            byte[] data = new byte[20000 * i];
            new Random(i).nextBytes(data);
            Files.write(new File(content, "data" + i + ".bin").toPath(), data);
            // Builds entries like {"name":"data1.bin","size":20000}, with a comma before every
            // entry after the first.
            list.append(i > 1 ? "," : "").append("{\"name\":\"data").append(i).append(".bin\",\"size\":").append(data.length).append("}");
        }
        Files.write(new File(content, "list.json").toPath(), list.append("]}").toString().getBytes());
        ContentServer server = new ContentServer(content);
        File storage = Files.createTempDirectory("storage").toFile();
        // Free-space figures are registered only for the dialog download's folder; the market
        // folder gets none.
        ShadowStatFs.registerStats(storage.getPath() + "/dialog", 100000, 100000, 100000);

        ExampleActivity.publicKey = store.publicKey();
        ExampleActivity.authorization = "example-user";
        ExampleActivity.listUrl = server.url("list.json");
        ExampleActivity.storagePath = storage.getPath();
        // Registered before the activity starts, because both downloads bind their service.
        handBinder(VAAnigemaLibDownloadService3.class);
        handBinder(VAAnigemaLibDownloadService4.class);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.start();
        List<Dialog> seen = new ArrayList<Dialog>();
        long end = System.currentTimeMillis() + 60000;
        // Stops at done or after 60 seconds, whichever comes first; the final line reports which.
        while (!activity.done && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            // Advancing the main looper by 16 ms runs the results and handler messages posted to
            // the UI thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // seen limits each dialog to one print and one answer. ProgressDialog is an
                // AlertDialog, so progress dialogs also pass this test.
                if (seen.contains(dialog) || !(dialog instanceof AlertDialog)) continue;
                seen.add(dialog);
                AlertDialog alert = (AlertDialog) dialog;
                boolean progress = dialog instanceof ProgressDialog;
                System.out.println("dialog: " + (progress ? shadowOf((ProgressDialog) dialog).getMessage() : shadowOf(alert).getMessage()));
                // Progress dialogs are only printed. A showing question gets its positive button
                // pressed, which answers yes to the download confirm.
                if (!progress && alert.isShowing()) {
                    System.out.println("user: " + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
        }
        // If ChargeRedirect opened the charge page, it is the next started activity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        System.out.println("opened: " + (opened == null ? "nothing" : opened.getDataString()));
        try (Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
            // Sorting the paths keeps the listing in the same order on every run.
            files.filter(Files::isRegularFile).sorted().forEach(path ->
                    System.out.println("file: " + storage.toPath().relativize(path) + " " + path.toFile().length() + " bytes"));
        }
        System.out.println(activity.done ? "example: done" : "example: timed out");
        server.stop();
        store.stop();
    }

    static void handBinder(Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), new ComponentName(app, serviceClass), service.onBind(null));
    }
}
