/*
 * Shared setup for the download tests. Two random files of 3000 and 5000 bytes are served by
 * ContentServer from a temporary folder, along with list.json naming both and broken.json naming a
 * file that does not exist. Storage is an empty folder that reports ample free space. HostActivity
 * records each managed dialog shown, and handBinder makes the service bind connect to a real
 * service instance.
 */
package app.download.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.main.lib.market.MarketBridge;
import app.store.client.util.BillingUtil;
import stubs.ContentServer;

/**
 * Content served from a temporary folder, an empty storage folder and the host's part: the
 * service created and its binder handed to the bind.
 */
public abstract class DownloadFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * onCreateDialog returns a blank AlertDialog for any id. onPrepareDialog, which showDialog
     * calls on every show, records the id's offset and the message from args, so the code under
     * test must pass a Bundle that carries "message".
     */
    public static class HostActivity extends Activity {
        public final List<String> dialogs = new ArrayList<String>();

        @Override
        protected Dialog onCreateDialog(int id) {
            return new AlertDialog.Builder(this).setMessage("").create();
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
            dialogs.add((id - BillingUtil.requestCodeBase) + " " + args.getString("message"));
            ((AlertDialog) dialog).setMessage(args.getString("message"));
        }
    }

    final byte[] a = new byte[3000];
    final byte[] b = new byte[5000];
    final List<String> heard = new ArrayList<String>();
    final MarketBridge.DownloadServiceCallback callback = new MarketBridge.DownloadServiceCallback() {
        public void onFinished() { heard.add("finished"); }
        public void onFailed(String message) { heard.add("failed " + message); }
        public void onCanceled() { heard.add("canceled"); }
    };
    File served;
    File storage;
    ContentServer server;
    HostActivity activity;

    @Before
    public void setUpContent() throws Exception {
        // Fixed seeds give the same bytes on every run, and assertDownloaded compares the stored
        // files against these arrays.
        new Random(1).nextBytes(a);
        new Random(2).nextBytes(b);
        served = folder.newFolder("served");
        storage = folder.newFolder("storage");
        write("a.bin", a, served);
        write("dir/b.bin", b, served);
        write("list.json", "{\"files\":[{\"name\":\"a.bin\",\"size\":3000},{\"name\":\"dir/b.bin\",\"size\":5000}]}".getBytes(), served);
        // c.bin is never written, so the server answers 404 for it.
        write("broken.json", "{\"files\":[{\"name\":\"a.bin\",\"size\":3000},{\"name\":\"c.bin\",\"size\":10}]}".getBytes(), served);
        server = new ContentServer(served);
        // 100000 blocks of 4096 bytes, which is 390.625MB free.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void stopContent() throws Exception {
        server.stop();
    }

    /**
     * Creates the service through its lifecycle and registers its binder for an Intent naming that
     * class, so a bindService for the class connects to this instance. onBind(null) is enough
     * because both download services ignore the intent.
     */
    void handBinder(Class<? extends Service> serviceClass) {
        Service service = Robolectric.setupService(serviceClass);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), new ComponentName(app, serviceClass), service.onBind(null));
    }

    /**
     * Creates missing parent folders, so that names such as dir/b.bin work.
     */
    static void write(String name, byte[] data, File root) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    void assertDownloaded() throws Exception {
        assertArrayEquals(a, Files.readAllBytes(new File(storage, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(storage, "dir/b.bin").toPath()));
    }
}
