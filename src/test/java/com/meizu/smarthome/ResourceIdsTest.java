/*
 * Checks that the resource ids compiled into the checked-in R classes still match what the
 * packaged resources resolve to. The first test reads each public.xml entry the pattern matches
 * and finds an int field of that name and value in a nested class of the listed R classes. It then
 * asks Resources for the type and entry name at that id. The other two tests spot-check strings,
 * plurals, layouts, drawables, styles, animation ids and styleable index order against fixed
 * values.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The R classes are checked in, so the resources of src/main/res must keep the ids those R classes
 * give them. Fails when a pinned id drifts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /**
     * Each listed class's nested type classes are searched for a pinned name. A resource whose R
     * field lives in a class not listed here fails the first assertion below.
     */
    private static final Class<?>[] R_CLASSES = {
            com.meizu.smarthome.R.class,
            com.meizu.smarthome.ir.R.class,
            com.meizu.oauth.sdk.R.class,
            com.meizu.smarthome.iot.R.class,
            com.meizu.smarthome.wifi.R.class,
            flyme.support.v7.appcompat.R.class,
            com.meizu.common.R.class,
            com.meizu.colortheme_limegreen.R.class,
            com.meizu.update.component.R.class,
            com.meizu.iot.sdk.R.class,
    };

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyPinnedResourceResolvesUnderItsRId() throws Exception {
        // The relative path makes the test depend on running with the module directory as its
        // working directory.
        String publicXml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        // Only entries written in this exact one-line form, with an eight-digit lowercase hex id,
        // are matched. Others are skipped silently, and the count check at the end guards against
        // that.
        Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x([0-9a-f]{8})\"/>").matcher(publicXml);
        int checked = 0;
        while (m.find()) {
            // Dots in resource names become underscores to match R field names; for example a.b is
            // looked up as a_b.
            String type = m.group(1), name = m.group(2).replace('.', '_');
            // The id is parsed as a long, so an id at or above 0x80000000 cannot overflow
            // parseInt. The cast then keeps the same 32 bits.
            int pinned = (int) Long.parseLong(m.group(3), 16);
            Integer fromR = null;
            // Every nested class of every R class is tried. fromR is set only when a field of that
            // name is an int holding the pinned value, so a field found with another value leaves
            // fromR null.
            for (Class<?> r : R_CLASSES) {
                for (Class<?> c : r.getDeclaredClasses()) {
                    try {
                        Field f = c.getField(name);
                        if (f.getType() == int.class && f.getInt(null) == pinned) fromR = pinned;
                    } catch (NoSuchFieldException ignored) {
                        // not in this class
                    }
                }
            }
            assertEquals("R field for " + type + "/" + name, Integer.valueOf(pinned), fromR);
            // Checks the reverse direction, from id to name: Resources must report the same
            // type/name at that id. The entry name's dots are converted the same way as the parsed
            // name's.
            assertEquals(String.format("0x%08x", pinned), type + "/" + name,
                    res.getResourceTypeName(pinned) + "/" + res.getResourceEntryName(pinned).replace('.', '_'));
            checked++;
        }
        // Fails if the pattern matched too few lines, so a loop that found nothing cannot pass.
        assertTrue("pinned resources checked: " + checked, checked > 2000);
    }

    @Test
    public void stringsLayoutsDrawablesStylesResolve() {
        assertEquals("Smart Home", res.getString(R.string.app_name));
        assertEquals("%H:%M:%S", res.getString(R.string.mc_pattern_hour_minute_second));
        assertEquals("3 devices", res.getQuantityString(R.plurals.device_count_is, 3, 3));
        assertEquals(20, res.getInteger(R.integer.device_name_max_length));
        assertEquals(7, res.getStringArray(R.array.outlet_weeks).length);

        View item = LayoutInflater.from(context).inflate(R.layout.item_common, null);
        assertTrue(item.findViewById(R.id.title) instanceof TextView);
        assertNotNull(item.findViewById(R.id.iv_arrow));

        assertNotNull(context.getDrawable(R.drawable.text_round_gray_bg));
        assertEquals("drawable", res.getResourceTypeName(com.meizu.smarthome.ir.R.drawable.ic_ir_category_tv));

        assertEquals("AppAlertDialog", res.getResourceEntryName(R.style.AppAlertDialog));
        assertEquals("Theme.Flyme.AppCompat.Light.Dialog.Alert",
                res.getResourceEntryName(flyme.support.v7.appcompat.R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert));
        // Fixed ids pin the animation resources. 2130771983 is 0x7f01000f in decimal, so the last
        // line resolves the id asserted for activity_push_right_in.
        assertEquals(0x7f01000c, R.anim.activity_pop_left_out);
        assertEquals(0x7f01000f, R.anim.activity_push_right_in);
        assertEquals("activity_push_right_in", res.getResourceEntryName(2130771983));
    }

    @Test
    public void styleableAttrsKeepTheirOrderAndIds() {
        // Each styleable index constant must point, inside its styleable array, at the attr it
        // names. A reordered array would pair the index with a different attr.
        assertEquals(R.attr.lineColor, R.styleable.TimerProgress[R.styleable.TimerProgress_meizu_line_color]);
        assertEquals(R.attr.isRound, R.styleable.RemoteUriImageView[R.styleable.RemoteUriImageView_radius_enable]);
        assertEquals("mzCornerRadiusX", res.getResourceEntryName(R.styleable.RoundCornerImageView[2]));
        assertEquals("keyName", res.getResourceEntryName(
                com.meizu.smarthome.ir.R.styleable.RemoteKeyView[com.meizu.smarthome.ir.R.styleable.RemoteKeyView_keyName]));

        // the app theme sets the theme colour that com.meizu.common.R.styleable.MZTheme reads at index 11
        context.setTheme(R.style.AppTheme);
        // The attributes resolve against the theme set just above, so setTheme has to come first.
        TypedArray a = context.obtainStyledAttributes(com.meizu.common.R.styleable.MZTheme);
        try {
            assertEquals(res.getColor(flyme.support.v7.appcompat.R.color.mz_theme_color_blue, null), a.getInt(11, 0));
        } finally {
            a.recycle();
        }
        TypedValue v = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(com.meizu.common.R.attr.mzThemeColor, v, true));
    }
}
