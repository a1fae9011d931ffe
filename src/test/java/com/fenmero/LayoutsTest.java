/*
 * Inflates every layout file found under src/main/res/layout, a path read relative to the working
 * directory. Each file name is turned into its R.layout id by reflection and inflated with no
 * parent inside a freshly set-up CategoryActivity.
 */
package com.fenmero;

import static org.junit.Assert.assertNotNull;

import com.fenmero.shop.CategoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every layout of the app inflates in a themed screen, with no resource or view class missing. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // A fresh screen for each, since a map fragment's id may stand in one screen only once.
            CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class).setup().get();
            // A file with no matching R.layout field throws NoSuchFieldException and fails the
            // test.
            assertNotNull(name, screen.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null), null));
        }
    }
}
