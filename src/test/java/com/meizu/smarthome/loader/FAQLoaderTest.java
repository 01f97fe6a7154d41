/*
 * Exercises FAQLoader across a switch of backend within one test. It runs first after
 * AppStarter.useClosedLocalPort, where fetchAll reports failure but getAll still answers with a
 * three-entry list. It runs again after the switch, where fetchAll succeeds with five entries and
 * getById answers from them. Every call reports through a callback, so each step polls with
 * waitFor, which idles the main looper between checks so that posted work can run. fetch turns
 * fetchAll into a blocking call, and names reduces beans to their name fields so lists compare as
 * strings.
 */
package com.meizu.smarthome.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.bean.FAQBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/** The help pages' FAQ: FAQLoader serves raw/faq while the cloud is out of reach, then the cloud's list. */
@RunWith(RobolectricTestRunner.class)
public class FAQLoaderTest {

    @Before
    public void setUp() throws Exception {
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * Polls up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper each round. An
     * interruption is rethrown as AssertionError, so callers need not declare it.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer");
    }

    /**
     * Returns the success flag and appends any delivered beans to out; the caller owns out.
     */
    private static boolean fetch(List<FAQBean> out) {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        FAQLoader.fetchAll((success, data) -> {
            // Data can arrive as null, so only a non-null list is copied.
            if (data != null) {
                out.addAll(data);
            }
            ok.set(success);
        });
        // ok starts as null to mean no answer yet, which keeps it distinct from an answer of
        // false.
        waitFor(() -> ok.get() != null);
        return ok.get();
    }

    private static List<String> names(List<FAQBean> list) {
        List<String> out = new ArrayList<>();
        for (FAQBean faq : list) {
            out.add(faq.name);
        }
        return out;
    }

    @Test
    public void bundledFaqUntilTheCloudAnswersThenTheCloudsList() throws Exception {
        // Offline: the fetch fails and the help page gets the FAQ bundled in raw/faq.
        AppStarter.useClosedLocalPort();
        // A throwaway list is passed because only the failure flag is checked here.
        assertEquals(false, fetch(new ArrayList<>()));
        AtomicReference<List<FAQBean>> all = new AtomicReference<>();
        // Called after the failed fetch. The list it hands back must hold exactly the three names
        // below, in this order.
        FAQLoader.getAll(all::set);
        waitFor(() -> all.get() != null);
        assertEquals(List.of("How do I add a device?", "\u8bbe\u5907\u914d\u7f51\u5931\u8d25\u600e\u4e48\u529e\uff1f",
                "\u5982\u4f55\u5c06\u7f51\u5173\u6dfb\u52a0\u5230 Matter \u5e94\u7528\uff1f"), names(all.get()));

        // Online: the cloud stand-in's list replaces it, and lookups by id serve it.
        AppStarter.useCloudStandIn();
        List<FAQBean> fetched = new ArrayList<>();
        // The fetched list must hold these five names in order. The lookups by id that follow are
        // checked against it.
        assertEquals(true, fetch(fetched));
        assertEquals(List.of("\u8bbe\u5907\u65e0\u6cd5\u8fde\u63a5\u600e\u4e48\u529e\uff1f",
                "\u5982\u4f55\u4fee\u6539\u8bbe\u5907\u540d\u79f0\uff1f", "\u5438\u9876\u706f\u5982\u4f55\u8c03\u8282\u8272\u6e29\uff1f",
                "\u8bbe\u5907\u914d\u7f51\u5931\u8d25\u600e\u4e48\u529e\uff1f",
                "\u5982\u4f55\u5c06\u7f51\u5173\u6dfb\u52a0\u5230 Matter \u5e94\u7528\uff1f"), names(fetched));
        AtomicReference<List<FAQBean>> byId = new AtomicReference<>();
        // Id 2 must yield exactly one bean, and its content text is compared.
        FAQLoader.getById(2, byId::set);
        waitFor(() -> byId.get() != null);
        assertEquals(1, byId.get().size());
        assertEquals("\u5728\u8bbe\u5907\u9875\u6253\u5f00\u8bbe\u7f6e\uff0c\u70b9\u51fb\u540d\u79f0\u5373\u53ef\u4fee\u6539\u3002",
                byId.get().get(0).content);
        AtomicReference<List<FAQBean>> none = new AtomicReference<>();
        FAQLoader.getById(1, none::set);
        waitFor(() -> none.get() != null);
        // Id 1 must yield a single entry whose name equals that of the first fetched entry.
        assertEquals(List.of(fetched.get(0).name), names(none.get()));
    }
}
